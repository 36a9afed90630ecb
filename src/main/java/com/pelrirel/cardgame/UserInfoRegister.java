/*
 * Sends the phone's identifiers and the app's version to a user-info endpoint each time register
 * is called, and only logs the outcome. register reads the values from the activity into JSON and
 * hands it to an HttpPostThread. registerHandler then receives the HttpPostResult on the creating
 * thread's looper.
 */
package com.pelrirel.cardgame;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelrirel.cardgame.http.HttpPostThread;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRegister {

    private String TAG = "UserInfoRegister";
    
    private Client_ZJH activity;
    
    /**
     * The host number is drawn once per instance and runs from 0 to 5. A draw of 0.7 gives 4.2,
     * which truncates to 4 and the host pdkact4.
     */
    private String registerUrl = "http://pdkact" + (int)(6*Math.random()) + ".cardgame-server.example:7017/cardgame/interface/userinfo";
    
    public UserInfoRegister(Client_ZJH activity) {
        this.activity = activity;
    }
    
    public void register() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("imei", activity.getdataImei());
            userInfo.put("imsi", activity.getdataImsi());
            userInfo.put("model", activity.getdataModle());
            userInfo.put("mac", activity.getdataMac());
            userInfo.put("cid", activity.getdataCid());
            userInfo.put("versionCode", activity.getdataVersionCode());
            userInfo.put("versionName", activity.getdataVersionName());
        } catch (JSONException e) {
            // If the JSON can't be built, registration is abandoned and no request is sent.
            Log.v(TAG, "register exp:" + e.toString());
            return;
        }
        
        HttpPostThread registerThread = new HttpPostThread(registerUrl, userInfo.toString(), registerHandler, null);
        registerThread.startThread();
    }
    
    private Handler registerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HttpPostThread.HttpPostResult ret = (HttpPostThread.HttpPostResult)msg.obj;
            // Only a non-null result with status SUCCESS counts; either way, nothing beyond a log
            // line follows.
            if(ret != null && ret.status == HttpPostThread.SUCCESS) {
                Log.v(TAG, "register success resp:" + ret.respStr);
            } else {
                Log.v(TAG, "register failed");
            }
        }
    };
}
