/*
 * Starts an SMS payment through SkyPayServer and turns the SDK's later reply into a result map for
 * the caller's Handler. doPay saves the order details in instance fields, then pay builds an order
 * string from SkyConfig values and opens the SDK payment screen. The SDK later posts a key=value
 * string to mPayHandler, which parses it and calls callbackHandler. A separate path sets up a
 * price prefetch, after which getPrefetchPrice reads the price list. mSkyPayServer and mOrderInfo
 * are static, so every instance shares them and each pay or prefetch call overwrites them.
 */
package com.fenredor.sky;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.skymobi.pay.sdk.SkyPayServer;
import com.skymobi.pay.sdk.SkyPaySignerInfo;

import java.util.HashMap;
import java.util.Map;

public class SkyPayApi {

	/**
	 * Application Info
	 */
	private static final String ORDER_INFO_MERCHANT_ID = "merchantId";
	private static final String ORDER_INFO_APP_ID = "appId";
	private static final String ORDER_INFO_PAY_METHOD = "payMethod";
	private static final String ORDER_INFO_APP_NAME = "appName";
	private static final String ORDER_INFO_APP_VER = "appVersion";
	private static final String ORDER_INFO_PRICENOTIFYADDRESS = "priceNotifyAddress";
	private static final String ORDER_INFO_ACCOUNT = "account";

	/**
	 * Payment Parameter
	 */
	private static final String ORDER_INFO_PRODUCT_NAME = "productName";
	private static final String ORDER_INFO_PAY_TYPE = "payType";
	private static final String ORDER_INFO_CHANNEL_ID = "channelId";
	private static final String ORDER_INFO_SYSTEM_ID = "systemId";
	private static final String ORDER_INFO_PAY_POINT_NUM = "payPointNum";

	// 游戏类型 必填（0-单机，1-网游）
	private static final String ORDER_INFO_GAME_TYPE = "gameType";
	private static final String ORDER_INFO_ORDER_DESC = "orderDesc";

	/**
	 * Returned Parameter
	 */
	// 错误代码
	public static final String STRING_ERROR_CODE = "error_code";
	// 第三方支付状态代码
	public static final String STRING_CHARGE_STATUS = "3rdpay_status";
	// 支付状态代码
	public static final String STRING_PAY_STATUS = "pay_status";
	// 支付价格
	public static final String STRING_PAY_PRICE = "pay_price";
	// 消息代码 100为成功
	public static final String STRING_MSG_CODE = "msg_code";

	/**
	 * Set by pay or prefetchPrice; getPrefetchPrice relies on one of them having run first.
	 */
	private static SkyPayServer mSkyPayServer = null;
	private static PackageManager packageManager = null;
	private static PackageInfo packInfo = null;
	private static String mOrderInfo = null;
	static String TAG = "SkyPayApi";
	/**
	 * These fields are filled by doPay and read when a result arrives, so each result carries the
	 * details of the latest doPay on this instance.
	 */
	private Handler handler;
	int callback;
	String goods_id;
	String goods_name;
	int total_price;
	String pay_order_id;

	/**
	 * 给调用者返回结果
	 */
	void callbackHandler(int what, String pay_order_id, String goods_id,
			String goods_name, int price, String status, int callback,
			String error_no) {
		// Builds the map sent to the caller. goods_item is fixed at 1 and price fills both
		// unit_price and total_price, so 200 gives 200 for each. In every call shown, what is 0
		// and status is "0" for success or "1" for failure.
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
		this.handler.sendMessage(msg);
	}

	/**
	 * 判断是哪种支付方式返回
	 */
	Handler mPayHandler = new Handler() {

		// The Handler is created when the instance is built, so under Android's Handler rules it
		// runs on the Looper of the thread that built it. pay registers it with the SDK, which
		// posts its results here.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only messages whose what is 1000 are handled; any other message is ignored.
			if (msg.what == 1000) {
				String retInfo = (String) msg.obj;
				Map<String, String> map = new HashMap<String, String>();
				// Splitting on either & or = leaves keys at even indexes and values at odd ones.
				// For example, "msg_code=100&pay_status=102" becomes [msg_code, 100, pay_status,
				// 102], which gives msg_code→100 and pay_status→102.
				String[] keyValues = retInfo.split("&|=");

				for (int i = 0; i < keyValues.length; i += 2) {
					map.put(keyValues[i], keyValues[i + 1]);
				}

				// A msg_code of 100 leads to the status checks. Any other code is reported as a
				// failure, with error_code passed on as error_no.
				if (Integer.parseInt(map.get(STRING_MSG_CODE)) == 100) {

					if (map.get(STRING_PAY_STATUS) != null) {
						Log.v(TAG, "paytype sms ");
						int payStatus = Integer.parseInt(map
								.get(STRING_PAY_STATUS));
						Integer.parseInt(map.get(STRING_PAY_PRICE));

						if (map.get(STRING_ERROR_CODE) != null) {
							int errorCode = Integer.parseInt(map
									.get(STRING_ERROR_CODE));
							Log.v(TAG, "paytype sms errorCode: " + errorCode);
						}
						// Only 102 (success) and 101 (failure) reach the caller; other pay_status
						// values send no callback.
						switch (payStatus) {
						case 102: // 成功
							Log.v(TAG, "paytype sms success");
							callbackHandler(0, pay_order_id, goods_id,
									goods_name, total_price, "0", callback, "");
							break;
						case 101: // 失败
							Log.v(TAG, "paytype sms failed");
							callbackHandler(0, pay_order_id, goods_id,
									goods_name, total_price, "1", callback,
									"101");
							break;
						}
					} else if (map.get(STRING_CHARGE_STATUS) != null) {
						int payStatus = Integer.parseInt(map
								.get(STRING_CHARGE_STATUS));
						Integer.parseInt(map.get(STRING_PAY_PRICE));

						switch (payStatus) {
						case 101:
							break;
						case 0:
							break;
						case 1:
							break;
						case 2:
							break;
						case 3:
							break;
						case 4:
							break;
						case 5:
							break;
						}
					}
				} else {
					int errorCode = Integer.parseInt(map
							.get(STRING_ERROR_CODE));
					Log.v(TAG, "errorCode: " + errorCode);
					callbackHandler(0, pay_order_id, goods_id, goods_name,
							total_price, "1", callback, errorCode + "");
				}
			}
		}
	};

	public void doPay(Activity activity, String pay_order_id, int money,
			String goods_name, String goods_id, String payPointNum,
			String useAppUI, int callback, Handler handler) {

		// Saved before pay runs because the SDK answers later through mPayHandler, which reads
		// these fields.
		this.pay_order_id = pay_order_id;
		this.total_price = money;
		this.goods_name = goods_name;
		this.goods_id = goods_id;
		this.callback = callback;
		this.handler = handler;

		// SkyConfig.payType is passed both as payMethod and as payType, and the amount is passed
		// as its decimal string, so 200 becomes "200".
		pay(pay_order_id, activity, SkyConfig.payType, SkyConfig.merchantPwd,
				SkyConfig.merchantId, SkyConfig.appId, payPointNum,
				SkyConfig.version, String.valueOf(money), SkyConfig.systemId,
				SkyConfig.channelId, SkyConfig.payType, SkyConfig.gameType,
				SkyConfig.appName, useAppUI);
	}

	/*****
	 * 支付的入口函数
	 */
	public void pay(String orderId, Activity activity, String payMethod,
			String merchantPasswd, String merchantId, String appId,
			String payPointNum, String appVersion, String price,
			String systemId, String channelId, String payType,
			String gameType, String appName, String useAppUI) {

		mSkyPayServer = SkyPayServer.getInstance();
		mSkyPayServer.init(mPayHandler);

		// If merchantId or merchantPasswd is null, nothing is sent and no callback is made.
		if ((merchantId != null) && (merchantPasswd != null)) {
			final String orderDesc = "流畅的操作体验，劲爆的超控性能，无与伦比的超级必杀，化身斩妖除魔的英雄，开启你不平凡的游戏人生！！需花费N.NN元。";

			SkyPaySignerInfo skyPaySignerInfo = new SkyPaySignerInfo();
			skyPaySignerInfo.setMerchantPasswd(merchantPasswd);
			skyPaySignerInfo.setMerchantId(merchantId);
			skyPaySignerInfo.setAppId(appId);
			skyPaySignerInfo.setNotifyAddress(SkyConfig.notifyAddress);
			skyPaySignerInfo.setAppName(appName);
			skyPaySignerInfo.setAppVersion(appVersion);
			skyPaySignerInfo.setPayType(payType);
			skyPaySignerInfo.setPrice(price);
			skyPaySignerInfo.setOrderId(orderId);
			// The SDK builds a signed string from the merchant, app, price and order fields; it is
			// appended after the other fields below.
			String signOrderInfo = mSkyPayServer
					.getSignOrderString(skyPaySignerInfo);

			// The fields are joined as key=value pairs with &, e.g.
			// payMethod=sms&systemId=300024&..., ending with the signed string.
			mOrderInfo = ORDER_INFO_PAY_METHOD + "=" + payMethod + "&"
					+ ORDER_INFO_SYSTEM_ID + "=" + systemId + "&"
					+ ORDER_INFO_CHANNEL_ID + "=" + channelId + "&"
					+ ORDER_INFO_PAY_POINT_NUM + "=" + payPointNum + "&"
					+ ORDER_INFO_GAME_TYPE + "=" + gameType + "&"
					+ ORDER_INFO_ORDER_DESC + "=" + orderDesc + "&"
					+ "useAppUI" + "=" + useAppUI + "&" + signOrderInfo;

			final int payRet = mSkyPayServer.startActivityAndPay(activity,
					mOrderInfo); // 支付

			// A non-zero return is reported at once as a failure with error_no 100102. The
			// callback uses the fields set by doPay, not this method's arguments. A zero return
			// instead waits for mPayHandler.
			if (payRet != 0) {
				callbackHandler(0, pay_order_id, goods_id, goods_name,
						total_price, "1", callback, "100102");
			}
		}
	}
	
	
	
	
	
	
	
	public void doPrefetchPrice(Activity activity, String account){
		prefetchPrice(activity, SkyConfig.payType, SkyConfig.merchantId, SkyConfig.appId, 
				SkyConfig.version, SkyConfig.appName, SkyConfig.systemId, SkyConfig.channelId, 
				SkyConfig.payType, account);
	}

	public static void prefetchPrice(Activity activity, String payMethod,
			String merchantId, String appId, String appVersion,
			String appName, String systemId, String channelId,
			String payType, String account)
	{
		
		// Uses the same key=value form with account as the last pair, and overwrites the shared
		// mOrderInfo.
		mOrderInfo = ORDER_INFO_MERCHANT_ID + "=" + merchantId + "&"
				+ ORDER_INFO_APP_ID + "=" + appId + "&"
				+ ORDER_INFO_PAY_METHOD + "=" + payMethod + "&"
				+ ORDER_INFO_APP_NAME + "=" + appName + "&" 
				+ ORDER_INFO_APP_VER + "=" + appVersion + "&"
				+ ORDER_INFO_SYSTEM_ID + "=" + systemId + "&" 
				+ ORDER_INFO_CHANNEL_ID + "=" + channelId + "&" 
				+ ORDER_INFO_PAY_TYPE + "=" + payType + "&"
				+ ORDER_INFO_ACCOUNT + "=" + account;

		Log.v(TAG, "mOrderInfo" + mOrderInfo);
		
		mSkyPayServer = SkyPayServer.getInstance();
		// The result is only logged; 0 is logged as a completed prefetch and any other value as a
		// failure.
		final int payRet = mSkyPayServer.prefetchPriceInit(activity,
				mOrderInfo);
				if (payRet == 0) {
					Log.v(TAG, "预取价格完成");
				} else {
					Log.v(TAG, "预取价格失败" + payRet);
				}
	}
	
	public static String getPrefetchPrice(Activity activity){
		// Returns the list as the SDK gives it, logging it first.
		String priceList = mSkyPayServer.prefetchPriceGet(activity);
		Log.v(TAG, "priceList" + priceList);
		return priceList;
	}
}
