/*
 * Stand-in for the Getui push SDK: it logs what it is given.
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        Log.v("PushManager", "initialize " + context.getPackageName());
    }
}
