/*
 * Runs a UnionPay payment for one order and reports each outcome to a Handler supplied by the
 * caller. requestPay stores the order fields, shows a progress dialog and posts the order as JSON
 * on a background HttpThread. httpHandler receives the reply, closes the dialog and passes the
 * parsed JSON to parseResponse, which opens the UnionPay pay screen with the returned channel
 * order id. The hosting Activity must forward its onActivityResult here, where the pay_result
 * extra is turned into a status and error number and sent through callbackHandler. requestPay has
 * to run first, because every callback reads the order fields and the handler it sets.
 */
package com.pelrirel.agentupay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelrirel.agentupay.http.HttpThread;
import com.pelrirel.agentupay.ui.PayProgress;
import com.pelrirel.agentupay.util.JsonUtils;
import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentUPay {
    private static final String QUERYURL = "http://fee.payservice.example:9025/upayquery";
    private static final String REQUESTURL = "http://fee.payservice.example:9025/upayrequest";
    private Activity activity;
    /**
     * Callback type from requestPay, copied unchanged into every result map.
     */
    private int callback;
    private Handler handler;
    private String goods_id = null;
    private String goods_name = null;
    /**
     * Order fields live from requestPay until the later asynchronous replies, so each callback can
     * echo them back.
     */
    private String pay_order_id = null;
    /**
     * Set from the request reply and sent back with the query that follows a successful payment.
     */
    private String time = null;
    private int total_price = 0;
    private String TAG = "AgentUPay";
    private PayProgress progress = null;
    /**
     * Receives the replies from both the request thread and the query thread, and hands both to
     * parseResponse in the same way.
     */
    Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AgentUPay.this.progress.close();
            HttpThread.HttpResult httpResult = (HttpThread.HttpResult) msg.obj;
            Log.v(AgentUPay.this.TAG, "handleMessage httpResult:" + httpResult);
            // A missing result or a nonzero HTTP status reports status "1" with error 022004; an
            // exception while building or parsing the JSON reports 022005 instead.
            if (httpResult == null || httpResult.status != 0) {
                AgentUPay.this.callbackHandler(0, AgentUPay.this.pay_order_id, AgentUPay.this.goods_id, AgentUPay.this.goods_name, AgentUPay.this.total_price, "1", AgentUPay.this.callback, "022004");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(httpResult.resp);
                Log.v(AgentUPay.this.TAG, "handleMessage resp:" + jsonObject);
                AgentUPay.this.parseResponse(jsonObject);
            } catch (Exception e) {
                Log.v(AgentUPay.this.TAG, "JSONObject exception.");
                AgentUPay.this.callbackHandler(0, AgentUPay.this.pay_order_id, AgentUPay.this.goods_id, AgentUPay.this.goods_name, AgentUPay.this.total_price, "1", AgentUPay.this.callback, "022005");
            }
        }
    };

    public AgentUPay(Activity _activity) {
        this.activity = _activity;
        this.progress = new PayProgress(_activity);
    }

    /**
     * Only a result of the string "0" leads on to startPay; any other value logs error_msg and
     * returns without sending a callback.
     */
    public void parseResponse(JSONObject jsonObject) {
        String result = JsonUtils.isNullOrGetStr(jsonObject, "result");
        JsonUtils.isNullOrGetStr(jsonObject, "pay_order_id");
        if (!"0".equals(result)) {
            String err_msg = JsonUtils.isNullOrGetStr(jsonObject, "error_msg");
            Log.v(this.TAG, "parseResponse failed err_msg:" + err_msg);
            return;
        }
        String channel_order_id = JsonUtils.isNullOrGetStr(jsonObject, "channel_order_id");
        this.time = JsonUtils.isNullOrGetStr(jsonObject, "time");
        startPay(channel_order_id);
    }

    public void startPay(String channel_order_id) {
        Log.v(this.TAG, "startPay channel_order_id:" + channel_order_id);
        String mode = "00";
        UPPayAssistEx.startPayByJAR(this.activity, PayActivity.class, null, null, channel_order_id, mode);
    }

    /**
     * The progress dialog is shown just before the thread starts and is closed in httpHandler once
     * the reply arrives.
     */
    public void requestPay(String pay_order_id, String goods_name, String goods_id, int total_price, int callback_type, Handler _handler) {
        this.pay_order_id = pay_order_id;
        this.goods_name = goods_name;
        this.goods_id = goods_id;
        this.total_price = total_price;
        this.handler = _handler;
        this.callback = callback_type;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pay_order_id", pay_order_id);
            jsonObject.put("goods_name", goods_name);
            jsonObject.put("goods_id", goods_id);
            jsonObject.put("price", total_price);
            jsonObject.put("extra", "extra");
            this.progress.show("请稍候...");
            new HttpThread(REQUESTURL, jsonObject.toString(), HttpThread.TYPE_POST, this.httpHandler).startThread();
        } catch (JSONException e) {
            // The dialog is shown only after all the puts succeed, so a JSONException here leaves
            // no dialog open and sends no request.
            Log.v(this.TAG, "JSONObject exp" + e.toString());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(this.TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        // A null Intent reports failure with error 022001.
        if (data == null) {
            callbackHandler(0, this.pay_order_id, this.goods_id, this.goods_name, this.total_price, "1", this.callback, "022001");
            return;
        }
        String str = data.getExtras().getString("pay_result");
        // On success, status "0" with an empty error_no goes to the caller at once, before the
        // query is sent; the query reply then comes back through httpHandler. "fail" maps to
        // 022002 and "cancel" to 022003, and any other string sends no callback.
        if (str.equalsIgnoreCase("success")) {
            callbackHandler(0, this.pay_order_id, this.goods_id, this.goods_name, this.total_price, "0", this.callback, "");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pay_order_id", this.pay_order_id);
                jsonObject.put("time", this.time);
                new HttpThread(QUERYURL, jsonObject.toString(), HttpThread.TYPE_POST, this.httpHandler).startThread();
            } catch (Exception e) {
                Log.v(this.TAG, "union query exception");
            }
        } else if (str.equalsIgnoreCase("fail")) {
            callbackHandler(0, this.pay_order_id, this.goods_id, this.goods_name, this.total_price, "1", this.callback, "022002");
        } else if (str.equalsIgnoreCase("cancel")) {
            callbackHandler(0, this.pay_order_id, this.goods_id, this.goods_name, this.total_price, "1", this.callback, "022003");
        }
    }

    /**
     * goods_item is fixed at 1, so unit_price and total_price both carry the same value; for
     * example a total_price of 600 yields unit_price 600 and total_price 600. msg_type becomes
     * msg.what, and the message goes to the handler stored by requestPay.
     */
    void callbackHandler(int msg_type, String pay_order_id, String goods_id, String goods_name, int total_price, String status, int callback, String error_no) {
        Map<String, Object> results = new HashMap<>();
        Message msg = new Message();
        msg.what = msg_type;
        results.put("pay_order_id", pay_order_id);
        results.put("goods_id", goods_id);
        results.put("goods_name", goods_name);
        results.put("goods_item", 1);
        results.put("unit_price", total_price);
        results.put("total_price", total_price);
        results.put("callback", callback);
        results.put("status", status);
        results.put("error_no", error_no);
        msg.obj = results;
        Log.v(this.TAG, "callbackHandler results:" + results.toString());
        this.handler.sendMessage(msg);
    }
}
