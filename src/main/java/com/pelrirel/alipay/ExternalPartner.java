/*
 * Runs an Alipay purchase in two stages and hands one result map to the caller's handler.
 * requestPay posts the order fields as JSON to the order server on an HttpThread while a progress
 * dialog shows. httpHandler closes the dialog and, when the reply's result is "0", passes its
 * order_info to pay. pay runs PayTask on a new thread and hands the returned string to payHandler.
 * The order fields that requestPay stores are read by all later stages, so a second requestPay on
 * the same instance before the first one finishes changes what the pending result reports.
 */
package com.pelrirel.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.pelrirel.agentupay.http.HttpThread;
import com.pelrirel.agentupay.ui.PayProgress;
import com.pelrirel.agentupay.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalPartner {

	private Activity activity;
	/**
	 * Passed back unchanged in the result map's "callback" entry; nothing here reads it.
	 */
	private int callback;
	/**
	 * Reported as both unit_price and total_price, because goods_item is fixed at 1.
	 */
	private int price;
	private String pay_order_id;
	private String goods_id;
	private String goods_name;

	private Handler handler;

	private PayProgress progress;
	private String REQUESTURL = "http://fee.payservice.example:9025/alipayrequest";
	private String TAG = "ExternalPartner";

	public ExternalPartner(Activity activity) {
		this.activity = activity;
		progress = new PayProgress(activity);
	}

	public void requestPay(String pay_order_id, String goods_name, String goods_id, int price,
			int callback, Handler handler) {
		// The fields are set first because httpHandler and payHandler run later and report from
		// these fields, not from the parameters.
		this.pay_order_id = pay_order_id;
		this.goods_id = goods_id;
		this.goods_name = goods_name;
		this.callback = callback;
		this.price = price;
		this.handler = handler;

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("pay_order_id", pay_order_id);
			jsonObject.put("goods_name", goods_name);
			jsonObject.put("goods_id", goods_id);
			jsonObject.put("price", price);
			progress.show("请稍候...");
			HttpThread httpThread = new HttpThread(REQUESTURL, jsonObject.toString(), HttpThread.TYPE_POST, httpHandler);
			httpThread.startThread();
		} catch (JSONException e) {
			Log.v(TAG, "JSONObject exp" + e.toString());
			// A JSON build failure is reported at once with error_no 020003, and the dialog never
			// shows, since show comes after the puts.
			callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "020003");
		}
	}

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that created this
	 * object; msg.obj must be an HttpThread.HttpResult.
	 */
	Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Closing before any branch removes the dialog whichever result follows.
			progress.close();
			HttpThread.HttpResult httpResult = (HttpThread.HttpResult) msg.obj;
			Log.v(TAG, "handleMessage httpResult:" + httpResult);
			// A missing result or a non-zero status gives 020002. A parsed body whose result isn't
			// "0" gives 020004. A body that fails to parse or lacks result gives 020001.
			if(httpResult == null || httpResult.status != 0) {
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "020002");
				return;
			}

			try {
				JSONObject resp = new JSONObject(httpResult.resp);
				Log.v(TAG, "handleMessage resp:" + resp);
				if("0".equals(resp.getString("result"))) {
					pay(JsonUtils.isNullOrGetStr(resp, "order_info"));
				}
				else {
					Log.v(TAG, "order refused err_msg:" + JsonUtils.isNullOrGetStr(resp, "error_msg"));
					callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "020004");
				}
			}
			catch (Exception e) {
				Log.v(TAG, "JSONObject exception.");
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "020001");
			}
		}
	};

	/**
	 * PayTask is called off the calling thread, and its string result comes back to payHandler as
	 * a message.
	 */
	private void pay(final String orderInfo) {
		new Thread() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo, true);
				Message msg = new Message();
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		}.start();
	}

	Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String result = (String) msg.obj;
			Log.v(TAG, "payHandler result:" + result);
			// Takes the text between "resultStatus={" and the next "}". For
			// resultStatus={9000};memo={} this gives 9000, the only value reported as success with
			// status "0".
			int start = result.indexOf("resultStatus={") + "resultStatus={".length();
			String resultStatus = result.substring(start, result.indexOf("}", start));
			if("9000".equals(resultStatus)) {
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "0", callback, "");
			}
			else {
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "020005");
			}
		}
	};

	/**
	 * Builds the map the caller's handler receives. Every call in this class passes 0 as what, and
	 * error_no is empty only on success.
	 */
	void callbackHandler(int what, String pay_order_id, String goods_id, String goods_name,	int price, String status, int callback, String error_no) {
		Map<String, Object> results = new HashMap<String, Object>();
		Message msg = new Message();
		msg.what = what;
		results.put("pay_order_id", pay_order_id);
		results.put("goods_id", goods_id);
		results.put("goods_name", goods_name);
		results.put("goods_item", 1);
		results.put("unit_price", price);
		results.put("total_price", price);
		results.put("callback", callback);
		results.put("status", status);
		results.put("error_no", error_no);
		msg.obj = results;
		Log.v(TAG, "callbackHandler results:" + results.toString());
		handler.sendMessage(msg);
	}
}
