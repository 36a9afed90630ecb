/*
 * Stand-in for the Alipay SDK's pay call (a billing service). It answers resultStatus 6001 (not
 * paid), 9000 when a test's own call to setPaid(true) said so, and 4000 for an empty order.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

public class PayTask {

    private static boolean paid = false;

    /** For tests only: whether the next pays go through. */
    public static void setPaid(boolean pay) {
        paid = pay;
    }

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (TextUtils.isEmpty(orderInfo)) {
            return "resultStatus={4000};memo={order is empty};result={}";
        }
        if (!paid) {
            return "resultStatus={6001};memo={not paid};result={}";
        }
        return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
    }
}
