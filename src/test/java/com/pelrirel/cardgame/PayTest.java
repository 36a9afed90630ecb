/*
 * Drives each payment channel the game offers and checks the single result passed to native code
 * as callBackC2. Tests switch outcomes in the SDK classes and in StubServers. The @After method
 * returns the SDK switches to unpaid so a paid state can't carry into the next test. Channels are
 * told apart by the pay type in each result.
 */
package com.pelrirel.cardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.pelrirel.agentupay.util.JsonUtils;
import com.pelrirel.alipay.ExternalPartner;
import com.pelrirel.host.ShadowNativeCall;
import com.pelrirel.host.StubServers;
import com.skymobi.pay.sdk.SkyPayServer;
import com.unionpay.uppay.PayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PayTest extends JobTest {

    @After
    public void payNothing() {
        SkyPayServer.setPaid(false);
        SkyPayServer.setPriceList(null);
        PayTask.setPaid(false);
        PayActivity.setPayResult("fail");
    }

    /** The game's one pay result: status, the order of user 7 for goods 001, pay type and price. */
    private void assertPayResult(String status, String payType, int price) {
        String result = awaitNative("callBackC2");
        // The order id is U7T, then 14 digits, then G001. Only the digits are left free; status,
        // pay type, goods, price given twice, user 7, cid and version code must all match exactly.
        String expected = Pattern.quote("native callBackC2(" + status + ", U7T") + "\\d{14}" + Pattern.quote("G001, " + payType
                + ", 001, 跑得快元宝充值, 1, " + price + ", " + price + ", 7, daiji_275, 27)");
        assertTrue(result, result.matches(expected));
        // Clearing the recorded calls makes the next awaitNative in the same test wait for a new
        // callBackC2 instead of returning this one.
        ShadowNativeCall.calls.clear();
    }

    @Test
    public void smsPayReachesTheGameOnlyForAPayPoint() {
        // Argument 2 yields price 200 with pay type 52. Argument 3 yields no callBackC2 within 500
        // ms, so a missing pay point shows as silence.
        game.FeeTypeHuafei("001", 2, 7);
        assertPayResult("1", "52", 200);
        SkyPayServer.setPaid(true);
        game.FeeTypeHuafei("001", 2, 7);
        assertPayResult("0", "52", 200);
        game.FeeTypeHuafei("001", 3, 7);
        phone.settle(500);
        assertTrue(nativeCalls("callBackC2").isEmpty());
    }

    @Test
    public void smsPriceListComesFromTheSdkOrItIsAskedAgain() {
        // Until a price list is set, the call answers network_not_open and logs the account it
        // asked for.
        assertEquals("network_not_open", game.IsHasFeeChanel(2, 7));
        assertTrue(logged("SkyPayApi", "account=7"));
        SkyPayServer.setPriceList("200,600,1000");
        assertEquals("200,600,1000", game.IsHasFeeChanel(2, 7));
    }

    @Test
    public void alipayReachesTheGame() {
        game.FeeTypeZhifubao("001", 2, 7);
        assertPayResult("1", "20", 200);
        PayTask.setPaid(true);
        game.FeeTypeZhifubao("001", 2, 7);
        assertPayResult("0", "20", 200);
    }

    @Test
    public void alipayReportsARefusedOrderAndAFailedRequest() {
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add((Map<String, Object>) msg.obj));
        // An empty pay_order_id is refused by the server and comes back as error_no 020004 through
        // the caller's own handler.
        new ExternalPartner(game).requestPay("", "跑得快元宝充值", "001", 200, 20, handler);
        assertTrue(phone.until(() -> results.size() == 1, 15000));
        assertEquals("020004", results.get(0).get("error_no"));

        // Every connection is cut off, whatever the client's own retries.
        StubServers.refuseNext(100);
        new ExternalPartner(game).requestPay("U7T1G001", "跑得快元宝充值", "001", 200, 20, handler);
        assertTrue(phone.until(() -> results.size() == 2, 15000));
        // 020002 is what ExternalPartner reports when the HTTP result is missing or its status is
        // non-zero.
        assertEquals("020002", results.get(1).get("error_no"));
        assertEquals("1", results.get(1).get("status"));
    }

    @Test
    public void payAnswersReadNumbersAndTextsAlike() throws Exception {
        // Numbers and texts read alike: result 0 reads as "0", 2.0 as 2, "3" as 3 and "true" as
        // true.
        JSONObject answer = new JSONObject("{\"result\":0,\"price\":2.0,\"count\":\"3\",\"paid\":\"true\"}");
        assertEquals("0", JsonUtils.isNullOrGetStr(answer, "result"));
        assertEquals(2, JsonUtils.isNullOrGetInteger(answer, "price"));
        assertEquals(3, JsonUtils.isNullOrGetInteger(answer, "count"));
        assertTrue(JsonUtils.isNullOrGetBool(answer, "paid"));
    }

    @Test
    public void gameCardsPayWithTheirCardNames() {
        // Card types 1 to 8 map by index into both arrays, so type 3 is ZHENGTU with pay type 14.
        // Amount 10 is reported as price 1000.
        String[] cardNames = {"QQCARD", "JUNNET", "ZHENGTU", "SNDACARD", "JIUYOU", "NETEASE", "WANMEI", "SOHU"};
        String[] payTypes = {"16", "15", "14", "13", "30", "32", "33", "34"};
        for (int type = 1; type <= 8; type++) {
            game.FeeTypeGamecard("1234567890", "9876", "001", 10, type, 7);
            assertPayResult("1", payTypes[type - 1], 1000);
            assertTrue(logged("AgentYeepay", cardNames[type - 1] + " card not charged"));
        }
        // Marking orders that begin with U7T as paid makes the next card charge succeed.
        StubServers.markPaid("U7T");
        game.FeeTypeGamecard("1234567890", "9876", "001", 10, 1, 7);
        assertPayResult("0", "16", 1000);
    }

    @Test
    public void mobileAndUnicomCardsPayAsSzxAndUnicom() {
        game.FeeTypeyidong("1234567890", "9876", "001", 10, 7);
        assertPayResult("1", "10", 1000);
        assertTrue(logged("AgentYeepay", "SZX card not charged"));
        // An empty card number is rejected with "account missing" yet is still reported with pay
        // type 11.
        game.FeeTypeliantong("", "9876", "001", 10, 7);
        assertPayResult("1", "11", 1000);
        assertTrue(logged("AgentYeepay", "error_no=account missing"));
        StubServers.markPaid("U7T");
        game.FeeTypeliantong("1234567890", "9876", "001", 10, 7);
        assertPayResult("0", "11", 1000);
    }

    @Test
    public void unionPayOpensThePlugInWithTheOrdersTransaction() {
        game.FeeTypeyinlian("001", 2, 7);
        assertPayResult("1", "22", 200);
        // The log shows the UnionPay plug-in was started with a channel order id.
        assertTrue(logged("AgentUPay", "startPay channel_order_id:"));
        PayActivity.setPayResult("success");
        game.FeeTypeyinlian("001", 2, 7);
        assertPayResult("0", "22", 200);
        assertTrue(phone.until(() -> logged("AgentUPay", "unpaid"), 15000));
    }
}
