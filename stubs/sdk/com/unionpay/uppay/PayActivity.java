/*
 * Stand-in for the UnionPay plug-in's pay screen (a billing service): it finishes at once with the
 * extra pay_result. That is "fail" unless a test's own call to setPayResult chose "success" or
 * "cancel"; with no transaction number it is always "fail".
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class PayActivity extends Activity {

    private static String payResult = "fail";

    /** For tests only: what the next pays answer. */
    public static void setPayResult(String result) {
        payResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tn = getIntent().getStringExtra("tn");
        Intent data = new Intent();
        data.putExtra("pay_result", TextUtils.isEmpty(tn) ? "fail" : payResult);
        setResult(RESULT_OK, data);
        finish();
    }
}
