/*
 * Runs the billing bridge calls through NexonStore against a local StampServer and the PaidStore
 * purchase screen, then checks each JSON answer and the stamp state the server records. Before
 * each test, startStore resets PaidStore and points NexonStore at a freshly started stamp server;
 * afterwards, stopStore disposes the store and stops that server. Tests wait for a payment's
 * purchase screen with idleUntilPurchaseScreen and close it with finishPurchaseScreen. Whether
 * PaidStore.setPaid was called first decides if the purchase counts as paid. Most flows log in as
 * a guest first, and pay runs one complete paid purchase.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.vending.billing.PaidStore;
import com.callalin.platform.stampserver.StampServer;
import com.callalin.platform.store.NexonStore;
import com.epicgames.ue4.GameActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kr.co.callalin.toy.api.request.NXToyRequestType;

public class BillingBridgeTest extends BridgeTestBase {

    /**
     * Request codes used to pick each call's result out of the engine results.
     */
    private static final int PRODUCTS = NXToyRequestType.BillingRequestProducts.getCode();
    private static final int PAYMENT = NXToyRequestType.BillingPayment.getCode();
    private static final int FINISH = NXToyRequestType.BillingFinish.getCode();
    private static final int RESTORE = NXToyRequestType.BillingRestore.getCode();
    /**
     * A gem_100 payment whose meta is itself a JSON string, escaped inside the outer object.
     */
    private static final String GEM = "{\"productId\":\"gem_100\",\"meta\":\"{\\\"level\\\":3}\",\"itemId\":\"i1\"}";

    private StampServer stamps;

    @Before
    public void startStore() throws Exception {
        // PaidStore is called statically, so it is reset for each test to drop paid flags left by
        // an earlier one.
        PaidStore.reset();
        stamps = StampServer.start();
        NexonStore.setServerScheme("http");
        // The scheme and domain are set separately, so the stamp server is reached over plain HTTP
        // at its own domain.
        NexonStore.setServerDomain(stamps.getDomain());
    }

    @After
    public void stopStore() {
        NexonStore.dispose();
        stamps.stop();
    }

    @Test
    public void productsKnownUnknownAndNone() throws Exception {
        // Ids may be strings or numbers. 12345 comes back as the string "12345", and the unknown
        // nope is still listed but without a price, in request order.
        NPAForUnreal.billingRequestProducts("[\"gem_100\", 12345, \"nope\"]");
        JSONObject result = await(PRODUCTS);
        assertEquals(result.toString(), 0, result.getInt("errorCode"));
        JSONArray products = result.getJSONObject("result").getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        // priceAmountMicros is the price in millionths: $0.99 becomes 990000.
        assertEquals(990000, products.getJSONObject(0).getLong("priceAmountMicros"));
        assertEquals("12345", products.getJSONObject(1).getString("productId"));
        assertEquals("nope", products.getJSONObject(2).getString("productId"));
        assertEquals(false, products.getJSONObject(2).has("price"));

        // Input that is not JSON answers 100101.
        NPAForUnreal.billingRequestProducts("not json");
        assertEquals(100101, await(PRODUCTS).getInt("errorCode"));
    }

    @Test
    public void unpaidPaymentCancelsTheStamp() throws Exception {
        login();
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        // Closing the screen without setPaid leaves the purchase unpaid. The payment answers
        // 100200 with state Canceled, and the server's stamp is canceled.
        PaidStore.finishPurchaseScreen(activity);
        JSONObject result = await(PAYMENT);
        assertEquals(100200, result.getInt("errorCode"));
        assertEquals("Canceled", result.getJSONObject("result").getString("state"));
        assertEquals("canceled", stamps.getState(result.getJSONObject("result").getString("stampId")));
    }

    @Test
    public void paidPaymentIsConsumedThenFinished() throws Exception {
        login();
        // A paid purchase is already consumed when the payment answers, both in the result and at
        // the stamp server.
        JSONObject payment = pay();
        assertEquals(0, payment.getInt("errorCode"));
        assertEquals("Consumed", payment.getString("state"));
        assertEquals("gem_100", payment.getString("productId"));
        assertEquals("consumed", stamps.getState(payment.getString("stampId")));

        // Finishing with the stamp token moves the stamp to finished. A second finish with the
        // same token answers 24706.
        NPAForUnreal.billingFinish(payment.getString("stampToken"));
        JSONObject finish = await(FINISH);
        assertEquals(0, finish.getInt("errorCode"));
        assertEquals("Finished", finish.getJSONObject("result").getString("state"));
        assertEquals("finished", stamps.getState(payment.getString("stampId")));

        NPAForUnreal.billingFinish(payment.getString("stampToken"));
        assertEquals(24706, await(FINISH).getInt("errorCode"));
        // An empty token is not an error and answers an empty result object.
        NPAForUnreal.billingFinish("");
        JSONObject empty = await(FINISH);
        assertEquals(0, empty.getInt("errorCode"));
        assertEquals(0, empty.getJSONObject("result").length());
    }

    @Test
    public void restoreRefreshesTheTokenOfAnUnfinishedStamp() throws Exception {
        // Restore before login answers 100051, the same code a payment gets without login.
        NPAForUnreal.billingRestore();
        assertEquals(100051, await(RESTORE).getInt("errorCode"));
        login();
        NPAForUnreal.billingRestore();
        JSONObject none = await(RESTORE);
        assertEquals(0, none.getInt("errorCode"));
        assertEquals(0, none.getJSONObject("result").getJSONArray("transactions").length());

        JSONObject payment = pay();
        // A second gem_100 payment while the first stamp is unfinished is refused with 24001.
        NPAForUnreal.billingPayment(GEM);
        assertEquals(24001, await(PAYMENT).getInt("errorCode"));

        // Restore returns that stamp with a new token. The old token no longer finishes it, but
        // the new one does.
        NPAForUnreal.billingRestore();
        JSONArray transactions = await(RESTORE).getJSONObject("result").getJSONArray("transactions");
        assertEquals(1, transactions.length());
        JSONObject restored = transactions.getJSONObject(0);
        assertEquals(0, restored.getInt("errorCode"));
        assertEquals(payment.getString("stampId"), restored.getString("stampId"));
        assertEquals("gem_100", restored.getString("productId"));
        assertNotEquals(payment.getString("stampToken"), restored.getString("stampToken"));

        NPAForUnreal.billingFinish(payment.getString("stampToken"));
        assertEquals(24706, await(FINISH).getInt("errorCode"));
        NPAForUnreal.billingFinish(restored.getString("stampToken"));
        assertEquals(0, await(FINISH).getInt("errorCode"));
    }

    @Test
    public void purchaseOwnedAtTheVendorIsRestored() throws Exception {
        login();
        // The purchase is paid, but before the screen closes the store is pointed at loopback port
        // 1. The payment then answers 100011 and still reports its stampId.
        PaidStore.setPaid(true);
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        NexonStore.setServerDomain("127.0.0.1:1");
        PaidStore.finishPurchaseScreen(activity);
        JSONObject lost = await(PAYMENT);
        assertEquals(100011, lost.getInt("errorCode"));
        String stampId = lost.getJSONObject("result").getString("stampId");
        NexonStore.setServerDomain(stamps.getDomain());

        // With that purchase left unresolved, a new payment for the product answers 100201.
        NPAForUnreal.billingPayment(GEM);
        assertEquals(100201, await(PAYMENT).getInt("errorCode"));

        // Restore, now back on the stamp server, consumes the purchase under the original stampId.
        NPAForUnreal.billingRestore();
        JSONObject restored = await(RESTORE).getJSONObject("result").getJSONArray("transactions").getJSONObject(0);
        assertEquals(0, restored.getInt("errorCode"));
        assertEquals(stampId, restored.getString("stampId"));
        assertEquals("Consumed", restored.getString("state"));
        assertEquals("consumed", stamps.getState(stampId));
    }

    @Test
    public void paymentRefusedBeforeTheVendor() throws Exception {
        // Bad JSON answers 100101 before login is checked, a missing login gives 100051, and a
        // meta string that is not JSON gives 100101 again.
        NPAForUnreal.billingPayment("not json");
        assertEquals(100101, await(PAYMENT).getInt("errorCode"));
        NPAForUnreal.billingPayment("{\"productId\":\"gem_100\"}");
        assertEquals(100051, await(PAYMENT).getInt("errorCode"));
        login();
        NPAForUnreal.billingPayment("{\"productId\":\"gem_100\",\"meta\":\"{broken\"}");
        assertEquals(100101, await(PAYMENT).getInt("errorCode"));

        // While one purchase screen is open, a second payment answers 100311. The first still
        // completes as unpaid with 100200.
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        NPAForUnreal.billingPayment(GEM);
        assertEquals(100311, await(PAYMENT).getInt("errorCode"));
        PaidStore.finishPurchaseScreen(activity);
        assertEquals(100200, await(PAYMENT).getInt("errorCode"));
    }

    @Test
    public void consumeReplyWithoutProductIdFails() throws Exception {
        // A stub stamp server on a free loopback port. /issue returns a stamp id, /consume returns
        // a token but no product id, and any other path returns an empty object.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("/issue".equals(path) ? "{\"stamp_id\":\"s1\"}" : "/consume".equals(path) ? "{\"stamp_token\":\"t1\"}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        NexonStore.setServerDomain("127.0.0.1:" + odd.getAddress().getPort());
        login();
        try {
            // Without a product id in the consume reply, the payment stays Purchased and answers
            // 100014.
            JSONObject payment = pay();
            assertEquals("Purchased", payment.getString("state"));
            assertEquals(100014, payment.getInt("errorCode"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the stub running.
            odd.stop(0);
        }
    }

    @Test
    public void debugBreakPointNoAbortsTheOrder() throws Exception {
        // With debug mode and an activity set, finish stops at an OrderFinishState alert, and
        // pressing its negative button answers 100100.
        NexonStore.setIsDebugEnabled(true);
        NexonStore.setActivityForDebug(activity);
        try {
            NPAForUnreal.billingFinish("token");
            // Polls up to 500 times, 10 ms apart, for the alert, idling the main looper each
            // round.
            for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("OrderFinishState", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(100100, await(FINISH).getInt("errorCode"));
        } finally {
            // These settings are static on NexonStore, so they are cleared even when the test
            // fails.
            NexonStore.setIsDebugEnabled(false);
            NexonStore.setActivityForDebug(null);
        }
    }

    private void login() throws Exception {
        NPAForUnreal.login(activity, 9999);
        assertEquals(0, await(NXToyRequestType.Login.getCode()).getInt("errorCode"));
    }

    /** A paid payment of gem_100; returns its result's transaction fields with the error code. */
    private JSONObject pay() throws Exception {
        // Marks the purchase as paid before paying, so it completes. The result's fields come back
        // with errorCode added, so callers read both from one object.
        PaidStore.setPaid(true);
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        PaidStore.finishPurchaseScreen(activity);
        JSONObject result = await(PAYMENT);
        return result.getJSONObject("result").put("errorCode", result.getInt("errorCode"));
    }

    private void idleUntilPurchaseScreen() throws InterruptedException {
        // Waits up to about 5 seconds for the bridge to start the purchase activity, then fails
        // with no purchase screen.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no purchase screen", shadowOf(activity).peekNextStartedActivityForResult());
    }

    /**
     * Parses the engine result's JSON for the given request code.
     */
    private JSONObject await(int tag) throws Exception {
        return new JSONObject(awaitResult(tag).json);
    }
}
