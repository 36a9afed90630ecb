/*
 * Stand-in for the Umeng game analytics SDK: it logs what it is given.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class UMGameAgent {

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        Log.v("UMGameAgent", "onEvent " + eventId + " " + map);
    }
}
