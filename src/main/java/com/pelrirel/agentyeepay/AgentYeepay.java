/*
 * Sends a prepaid-card payment request and reports the outcome to a caller's Handler. requestPay
 * stores the order, card credentials and channel code and maps the code to a card name; startPay
 * then posts them as JSON through HttpThread while a progress dialog shows. httpHandler receives
 * the HttpResult, closes the dialog, reads the reply's "result" field and calls callbackHandler,
 * which sends the caller a map of order fields plus status "0" or "1" and an error code. Order
 * fields live in instance fields, so a reply reports whatever the latest requestPay stored.
 */
package com.pelrirel.agentyeepay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelrirel.agentupay.http.HttpThread;
import com.pelrirel.agentupay.ui.PayProgress;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentYeepay {

	private Activity activity;
	private int callback;
	private String extraData;
	private int price;
	private String account;
	private String password;
	private String cardName;
	private String pay_order_id;
	private String goods_id;
	private String goods_name;

	private Handler handler;
	
	private PayProgress progress;
	private String REQUESTURL = "http://api.example:9025/yeepayrequest";
	private String TAG = "AgentYeepay";
	
	/**
	 * Must be constructed on a thread with a Looper, normally the UI thread, because httpHandler
	 * is a no-argument Handler created with the instance and PayProgress builds a dialog.
	 */
	public AgentYeepay (Activity activity) {
		this.activity = activity;
		progress = new PayProgress(activity);
	}
	
	/**
	 * The callback code selects the card channel, for example 11 gives "UNICOM". Codes outside
	 * 10–16 and 30–37 yield an empty name, which startPay still sends.
	 */
	public String getCardName(int callback) {
		String cardName = "";
		switch (callback) {
		case 10:
			cardName = "SZX";
			break;
		case 11:
			cardName = "UNICOM";
			break;
		case 12:
			cardName = "TELECOM";
			break;
		case 13:
			cardName = "SNDACARD";
			break;
		case 14:
			cardName = "ZHENGTU";
			break;
		case 15:
			cardName = "JUNNET";
			break;
		case 16:
			cardName = "QQCARD";
			break;
		case 30:
			cardName = "JIUYOU";
			break;
		case 31:
			cardName = "YPCARD";
			break;
		case 32:
			cardName = "NETEASE";
			break;
		case 33:
			cardName = "WANMEI";
			break;
		case 34:
			cardName = "SOHU";
			break;
		case 35:
			cardName = "ZONGYOU";
			break;
		case 36:
			cardName = "TIANXIA";
			break;
		case 37:
			cardName = "TIANHONG";
			break;
		default:
			break;
		}
		return cardName;
	}
	
	public void requestPay(String pay_order_id, String goods_name, String goods_id, int price, 
			String account, String password, int callback, Handler handler) {
		this.pay_order_id = pay_order_id;
		this.goods_id = goods_id;
		this.goods_name = goods_name;
		this.callback = callback;
		this.price = price;
		this.account = account;
		this.password = password;
		this.handler = handler;
		// extraData is always sent empty from this path.
		this.extraData = "";
		cardName = getCardName(callback);
		
		startPay();
	}
	
	public void startPay() {
		JSONObject jsonObject= new JSONObject();
		try {
			jsonObject.put("pay_order_id", pay_order_id);
			jsonObject.put("extraData", extraData);
			jsonObject.put("price", price);
			jsonObject.put("account", account);
			jsonObject.put("password", password);
			jsonObject.put("cardName", cardName);
			// The dialog is shown before the thread starts and closed in httpHandler, which
			// HttpThread messages on success and on final failure alike.
			progress.show("请稍候...");
			HttpThread httpThread = new HttpThread(REQUESTURL, jsonObject.toString(), HttpThread.TYPE_POST,httpHandler);
			httpThread.startThread();
		} catch (JSONException e) {
			Log.v(TAG, "JSONObject exp" + e.toString());
			// Fixed codes mark where a failure arose: 030003 here for building the JSON, 030002
			// for a failed transport result, 030001 for an unusable reply.
			callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "030003");
		}
	}
	
	/**
	 * Handles messages on the thread that created this AgentYeepay, so the dialog is closed and
	 * the caller notified from there.
	 */
	Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			progress.close();
			HttpThread.HttpResult httpResult = (HttpThread.HttpResult) msg.obj;
			Log.v(TAG, "handleMessage httpResult:" + httpResult);
			// Status 1 from HttpThread covers both exhausted retries and a 200 reply with no body.
			if(httpResult == null || httpResult.status != 0) {
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "030002");
				return;					
			}			
			
			try {
				JSONObject resp = new JSONObject(httpResult.resp);
				Log.v(TAG, "handleMessage resp:" + resp);
				// A missing "result" key throws and lands in the catch with 030001. "0" means
				// success; any other value is a failure, and the server's error_msg text is passed
				// through as error_no.
				String result = resp.getString("result");
				if("0".equals(result)) {
					callbackHandler(0, pay_order_id, goods_id, goods_name, price, "0", callback, "");
				}
				else {
					// A missing error_msg, or one that is not a string, throws here and is also
					// reported as 030001.
					String err_msg = (String) resp.get("error_msg");
					callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, err_msg);
				}
			}
			catch (Exception e) {
				Log.v(TAG, "JSONObject exception.");
				callbackHandler(0, pay_order_id, goods_id, goods_name, price, "1", callback, "030001");
			}
		}
	};
	
	/**
	 * Every caller here passes what 0. goods_item is fixed at 1, so unit_price and total_price
	 * both carry the same price.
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
