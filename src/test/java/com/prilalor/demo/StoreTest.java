/*
 * Robolectric tests of product queries and payments on an initialised host. Product lists come
 * back as Unity messages and the currency refusal comes to a callback. Payment outcomes are
 * counted in the LD_UNITY_SDK log. ShowPay_LeiDian takes a name, product id, amount, currency and
 * a last word.
 */
package com.prilalor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ld.sdk.PrilaLorManager;
import com.ld.sdk.core.bean.LDProductQueryParam;
import com.ld.sdk.internal.LDException;
import com.prilalor.demo.host.UnityHost;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = UnityHost.initialized();
    }

    @After
    public void tearDown() throws Exception {
        host.run("Logout_LeiDian");
    }

    private long unityLogs(String text) {
        // Counts matching lines, so each check expects one line per outcome.
        return ShadowLog.getLogsForTag("LD_UNITY_SDK").stream().filter(l -> l.msg.contains(text)).count();
    }


    @Test
    public void productsInTheDefaultCurrencyAndInUsd() throws Exception {
        host.run("GetProductInfo_LeiDian");
        host.run("GetProductInfoUSD_LeiDian");
        // startsWith checks only the first product: gem_100 at 5900 RUB by default and 600 in USD.
        assertTrue(host.events.get(0), host.events.get(0).startsWith(
                "onGetProductInfoSuccess_LeiDianSDK [{\"productId\":\"gem_100\",\"productName\":\"100 Gems\",\"price\":5900,\"currency\":\"RUB\"}"));
        assertTrue(host.events.get(1), host.events.get(1).startsWith(
                "onGetProductInfoUSDSuccess_LeiDianSDK [{\"productId\":\"gem_100\",\"productName\":\"100 Gems\",\"price\":600,\"currency\":\"USD\"}"));
    }

    @Test
    public void currencyTheStoreLacksIsRefusedWithItsMessage() throws Exception {
        LDProductQueryParam param = new LDProductQueryParam();
        param.currency = "EUR";
        // Starts at "none", so assertNull proves the callback ran with a null list; a callback
        // that never ran would leave "none".
        AtomicReference<Object> result = new AtomicReference<>("none");
        AtomicReference<LDException> error = new AtomicReference<>();
        PrilaLorManager.getInstance().queryProducts(param, (list, e) -> {
            result.set(list);
            error.set(e);
        });
        host.settle();
        assertNull(result.get());
        assertEquals("currency EUR is not sold", error.get().getMessage());
    }

    @Test
    public void loggedOutPayLogsInThenRepeatsThePayment() throws Exception {
        // Paying while logged out logs LDNotLoginException and opens the login page. After login,
        // the same payment runs again and ends unpaid.
        host.run("ShowPay_LeiDian Gems gem_100 600 USD cp42");
        assertEquals(1, unityLogs("LDNotLoginException"));
        host.run("type ld_login_account grace");
        host.run("click ld_login_btn");
        assertTrue(host.events.get(0).startsWith("onLoginSuccess_LeiDianSDK"));
        assertEquals(1, unityLogs("is unpaid"));
    }

    @Test
    public void orderIsCheckedAgainstTheTableAndBillingLeavesItUnpaid() throws Exception {
        host.login("grace");
        host.run("ShowPay_LeiDian Gems gem_100 500 USD cp42");
        // 500 differs from the price of 600 and is refused. 5900 RUB then matches, but the billing
        // leaves it unpaid with no success line.
        assertEquals(1, unityLogs("LDException: amount 500 does not match the price 600"));
        host.run("ShowPay_LeiDian Gems gem_100 5900 RUB cp42");
        assertEquals(1, unityLogs("is unpaid"));
        assertEquals(0, unityLogs("支付成功"));
    }

    @Test
    public void paidOrderAnswersSuccess() throws Exception {
        host.login("grace");
        // Billing now pays, so this order logs success.
        host.server.setBillingPays(true);
        host.run("ShowPay_LeiDian Gems gem_500 2900 USD cp42");
        assertEquals(1, unityLogs("支付成功"));
    }
}
