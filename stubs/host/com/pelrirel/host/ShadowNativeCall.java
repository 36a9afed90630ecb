/*
 * Stand-in for the native game library "game" (the C++ game that Client_ZJH and NativeCall load):
 * a Robolectric shadow of NativeCall's natives. Each call prints one line, "native name(args)",
 * and is kept in calls, where a run and a test can read it; getIPnative answers the loopback
 * address.
 */
package com.pelrirel.host;

import com.pelrirel.cardgame.NativeCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeCall.class)
public class ShadowNativeCall {

    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static void receive(String name, Object... args) {
        StringBuilder line = new StringBuilder("native ").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        String call = line.append(')').toString();
        System.out.println(call);
        calls.add(call);
    }

    @Implementation
    protected static void callBackC() {
        receive("callBackC");
    }

    @Implementation
    protected static void updateApkSucced() {
        receive("updateApkSucced");
    }

    @Implementation
    protected static void updateApkFailed() {
        receive("updateApkFailed");
    }

    @Implementation
    protected static void updateApkbackSize(String size) {
        receive("updateApkbackSize", size);
    }

    @Implementation
    protected static void callBackC2(String status, String pay_order_id, String pay_type,
            String goods_id, String goods_name, int goods_item, int unit_price, int total_price,
            String userid, String cid, String version) {
        receive("callBackC2", status, pay_order_id, pay_type, goods_id, goods_name, goods_item,
                unit_price, total_price, userid, cid, version);
    }

    @Implementation
    protected static void JavaCamerac() {
        receive("JavaCamerac");
    }

    @Implementation
    protected static void JavaGameActivitys() {
        receive("JavaGameActivitys");
    }

    @Implementation
    protected static void JavaImageUpdateNativeSuc(String id) {
        receive("JavaImageUpdateNativeSuc", id);
    }

    @Implementation
    protected static String getIPnative() {
        receive("getIPnative");
        return "127.0.0.1";
    }
}
