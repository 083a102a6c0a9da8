/*
 * Tests the Alipay and WeChat payment bridge actions from both the app and auth pages. Robolectric
 * shadows replace PayTask.payV2 and AuthTask.authV2, so the Alipay SDK is never really called.
 * PaidPayTask.paid switches the pay answer between status 6001 and 9000 and is reset before each
 * test. SignedInAuthTask records the info string it was given, so tests can check how the bridge
 * built it. Actions go in as JSON through host.run, and page() also waits so that the asynchronous
 * callback gets printed.
 */
package com.alderel.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alderel.example.Host;
import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * instrumentedPackages makes Robolectric instrument the Alipay SDK classes, which the two shadows
 * of those non-Android classes need before they take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alipay.sdk.app",
        shadows = {Host.RecordingWebView.class, PaymentsTest.PaidPayTask.class, PaymentsTest.SignedInAuthTask.class})
public class PaymentsTest {

    /** Alipay as it answers a paid order: the stand-in never does, so only this test pays. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * Static, so tests can set it without a reference to the shadow instance.
         */
        static boolean paid;

        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
            Map<String, String> result = new HashMap<>();
            // Unpaid answers status 6001 with an empty result; paid answers 9000 with a result
            // that carries trade_no and echoes the order string.
            result.put("resultStatus", paid ? "9000" : "6001");
            result.put("memo", "");
            result.put("result", paid ? "{\"trade_no\":\"T1\",\"order\":\"" + orderInfo + "\"}" : "");
            return result;
        }
    }

    /** Alipay as it answers a signed-in user, with the auth info it was asked for. */
    @Implements(AuthTask.class)
    public static class SignedInAuthTask {
        /**
         * The last info passed to authV2, kept for the tests to assert on.
         */
        static String authInfo;

        @Implementation
        protected Map<String, String> authV2(String info, boolean isShowLoading) {
            authInfo = info;
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            // A fixed answer; the test expects the bridge to return its auth_code AC42 as
            // authCode.
            result.put("result", "success=true&result_code=200&auth_code=AC42&user_id=2088");
            return result;
        }
    }

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // paid is static and would otherwise leak from one test into the next.
        PaidPayTask.paid = false;
    }

    private List<String> page(String json) throws Exception {
        List<String> printed = host.run(json);
        // Waits 300 after the action so its asynchronous callback lines are included.
        printed.addAll(host.run("wait 300"));
        return printed;
    }

    @Test
    public void aliPayReportsPaidAndUnpaidOrdersInBothPages() throws Exception {
        for (String entry : new String[]{"app", "auth"}) {
            host.run("start " + entry + " https://e.test/#/");
            List<String> printed = page("{\"action\":\"aliPay\",\"callback\":\"cb\",\"callbackId\":\"1\",\"params\":{\"orderString\":\"o1\"}}");
            // Unpaid, the callback reports code -1 with a failure message that includes status
            // 6001.
            assertTrue(printed.toString(), printed.toString().contains("cb('{\"code\":-1,\"msg\":\"支付失败: 6001 "));
            PaidPayTask.paid = true;
            printed = page("{\"action\":\"aliPay\",\"callback\":\"cb\",\"callbackId\":\"2\",\"params\":{\"orderString\":\"o1\"}}");
            // Once paid, the callback reports code 0 with the success message and the trade_no
            // from the result.
            assertTrue(printed.toString(), printed.toString().contains("cb('{\"code\":0,\"msg\":\"支付成功\""));
            assertTrue(printed.toString(), printed.toString().contains("trade_no"));
            // Reset so the next entry page again starts with an unpaid order.
            PaidPayTask.paid = false;
        }
    }

    @Test
    public void aliPayAuthHandsTheAuthCodeAndPicksTheEnvironment() throws Exception {
        host.run("start app https://e.test/#/");
        List<String> printed = page("{\"action\":\"aliPayAuth\",\"callback\":\"cb\",\"callbackId\":\"1\",\"params\":{\"state\":\"s\",\"release\":\"1\"}}");
        assertTrue(printed.toString(), printed.toString().contains("\"authCode\":\"AC42\""));
        // release 1 yields env=release after the state; release 0 yields env=test.
        assertEquals("state=s&env=release", SignedInAuthTask.authInfo);
        page("{\"action\":\"aliPayAuth\",\"callback\":\"cb\",\"params\":{\"state\":\"s\",\"release\":\"0\"}}");
        assertEquals("state=s&env=test", SignedInAuthTask.authInfo);
        // With no state the bridge answers synchronously with code -1 and the empty-state message.
        assertEquals("{\"code\":-1,\"msg\":\"状态为空\"}", host.nativeMethod("{\"action\":\"aliPayAuth\",\"callback\":\"cb\",\"params\":{}}"));
    }

    @Test
    public void wxPayFailsWithoutTheWeChatAppAndChecksItsParams() throws Exception {
        for (String entry : new String[]{"app", "auth"}) {
            host.run("start " + entry + " https://e.test/#/");
            List<String> printed = host.run("{\"action\":\"wxPay\",\"callback\":\"cb\",\"callbackId\":\"3\",\"params\":{\"partnerId\":\"1\",\"prepayId\":\"2\",\"nonceStr\":\"3\",\"timeStamp\":\"4\",\"package\":\"Sign=WXPay\",\"sign\":\"5\"}}");
            // The send to WeChat fails here, so the callback with code -1 is printed without any
            // wait.
            assertTrue(printed.toString(), printed.toString().contains("cb('{\"code\":-1,\"msg\":\"微信支付请求发送失败\""));
            // A request missing nonceStr is refused synchronously, naming that param.
            assertTrue(host.nativeMethod("{\"action\":\"wxPay\",\"callback\":\"cb\",\"params\":{\"partnerId\":\"1\",\"prepayId\":\"2\"}}").contains("nonceStr为空"));
        }
        // With no callback, the answer names the missing callback rather than the missing params,
        // so that check comes first.
        assertTrue(host.nativeMethod("{\"action\":\"wxPay\",\"params\":{\"partnerId\":\"1\"}}").contains("无回调地址"));
    }
}
