/*
 * Stand-in for the Sky SMS pay SDK (a billing service). It checks and signs orders as the SDK
 * does, but sends no SMS: every pay answers unpaid (pay_status 101) unless a test's own call to
 * setPaid(true) says otherwise, and the price list is what a phone without an SMS network gets,
 * network_not_open, unless a test's own call to setPriceList gave one.
 */
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SkyPayServer {

    public static final int MSG_WHAT_TO_APP = 1000;
    private static final String TAG = "SkyPayServer";
    private static final SkyPayServer instance = new SkyPayServer();
    private static boolean paid = false;
    private static String priceList = null;

    private Handler handler;
    private String prefetchOrder;

    public static SkyPayServer getInstance() {
        return instance;
    }

    /** For tests only: whether the next pays go through. */
    public static void setPaid(boolean pay) {
        paid = pay;
    }

    /** For tests only: the price list that prefetchPriceGet answers. */
    public static void setPriceList(String prices) {
        priceList = prices;
    }

    public void init(Handler handler) {
        this.handler = handler;
    }

    public String getSignOrderString(SkyPaySignerInfo info) {
        String fields = "merchantId=" + info.merchantId + "&appId=" + info.appId
                + "&notifyAddress=" + info.notifyAddress + "&appName=" + info.appName
                + "&appVersion=" + info.appVersion + "&payType=" + info.payType
                + "&price=" + info.price + "&orderId=" + info.orderId;
        return fields + "&merchantSign=" + md5(fields + "&" + info.merchantPasswd);
    }

    public int startActivityAndPay(Activity activity, String orderInfo) {
        Map<String, String> order = parse(orderInfo);
        String price = order.get("price");
        if (isEmpty(order.get("payPointNum")) || isEmpty(price) || isEmpty(order.get("orderId"))
                || !price.matches("\\d+")) {
            Log.v(TAG, "startActivityAndPay order incomplete: " + orderInfo);
            return 1;
        }
        String ret = "msg_code=100&pay_status=" + (paid ? "102" : "101") + "&pay_price=" + price;
        if (!paid) {
            ret += "&error_code=" + 504;
        }
        Log.v(TAG, "startActivityAndPay " + ret);
        handler.sendMessage(Message.obtain(handler, MSG_WHAT_TO_APP, ret));
        return 0;
    }

    public int prefetchPriceInit(Activity activity, String orderInfo) {
        Map<String, String> order = parse(orderInfo);
        if (isEmpty(order.get("merchantId")) || isEmpty(order.get("appId"))) {
            return 1;
        }
        prefetchOrder = orderInfo;
        return 0;
    }

    public String prefetchPriceGet(Activity activity) {
        Log.v(TAG, "prefetchPriceGet for " + prefetchOrder);
        return priceList != null ? priceList : "network_not_open";
    }

    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0 || "null".equals(s);
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
