package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kr.co.callalin.toy.api.request.NXToyRequestType;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {

    private static final int PRODUCTS = NXToyRequestType.BillingRequestProducts.getCode();
    private static final int PAYMENT = NXToyRequestType.BillingPayment.getCode();
    private static final int FINISH = NXToyRequestType.BillingFinish.getCode();
    private static final int RESTORE = NXToyRequestType.BillingRestore.getCode();
    private static final String GEM = "{\"productId\":\"gem_100\",\"userId\":\"77\",\"meta\":\"{\\\"level\\\":3}\",\"itemId\":\"i1\"}";

    private StampServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GameActivity.results.clear();
        PaidStore.reset();
        server = StampServer.start();
        NexonStore.setServerScheme("http");
        NexonStore.setServerDomain(server.getDomain());
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        NexonStore.dispose();
        server.stop();
    }

    @Test
    public void productsKnownUnknownAndNone() throws Exception {
        NPAForUnreal.billingRequestProducts("[\"gem_100\", 12345, \"nope\"]");
        JSONObject result = await(PRODUCTS);
        assertEquals(result.toString(), 0, result.getInt("errorCode"));
        JSONArray products = result.getJSONObject("result").getJSONArray("products");
        assertEquals(3, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("productId"));
        assertEquals("$0.99", products.getJSONObject(0).getString("price"));
        assertEquals(990000, products.getJSONObject(0).getLong("priceAmountMicros"));
        assertEquals("12345", products.getJSONObject(1).getString("productId"));
        assertEquals("nope", products.getJSONObject(2).getString("productId"));
        assertEquals(false, products.getJSONObject(2).has("price"));

        NPAForUnreal.billingRequestProducts("not json");
        assertEquals(100101, await(PRODUCTS).getInt("errorCode"));
    }

    @Test
    public void unpaidPaymentCancelsTheStamp() throws Exception {
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        PaidStore.finishPurchaseScreen(activity);
        JSONObject result = await(PAYMENT);
        assertEquals(100200, result.getInt("errorCode"));
        assertEquals("Canceled", result.getJSONObject("result").getString("state"));
        assertEquals("canceled", server.getState(result.getJSONObject("result").getString("stampId")));
    }

    @Test
    public void paidPaymentIsConsumedThenFinished() throws Exception {
        JSONObject payment = pay();
        assertEquals(0, payment.getInt("errorCode"));
        assertEquals("Consumed", payment.getString("state"));
        assertEquals("gem_100", payment.getString("productId"));
        assertEquals("consumed", server.getState(payment.getString("stampId")));

        NPAForUnreal.billingFinish(payment.getString("stampToken"));
        JSONObject finish = await(FINISH);
        assertEquals(0, finish.getInt("errorCode"));
        assertEquals("Finished", finish.getJSONObject("result").getString("state"));
        assertEquals("finished", server.getState(payment.getString("stampId")));

        NPAForUnreal.billingFinish(payment.getString("stampToken"));
        assertEquals(24706, await(FINISH).getInt("errorCode"));
        NPAForUnreal.billingFinish("");
        JSONObject empty = await(FINISH);
        assertEquals(0, empty.getInt("errorCode"));
        assertEquals(0, empty.getJSONObject("result").length());
    }

    @Test
    public void restoreRefreshesTheTokenOfAnUnfinishedStamp() throws Exception {
        NPAForUnreal.billingRestore();
        JSONObject none = await(RESTORE);
        assertEquals(0, none.getInt("errorCode"));
        assertEquals(0, none.getJSONObject("result").getJSONArray("transactions").length());

        JSONObject payment = pay();
        NPAForUnreal.billingPayment(GEM);
        assertEquals(24001, await(PAYMENT).getInt("errorCode"));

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
        PaidStore.setPaid(true);
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        NexonStore.setServerDomain("127.0.0.1:1");
        PaidStore.finishPurchaseScreen(activity);
        JSONObject lost = await(PAYMENT);
        assertEquals(100011, lost.getInt("errorCode"));
        String stampId = lost.getJSONObject("result").getString("stampId");
        NexonStore.setServerDomain(server.getDomain());

        NPAForUnreal.billingPayment(GEM);
        assertEquals(100201, await(PAYMENT).getInt("errorCode"));

        NPAForUnreal.billingRestore();
        JSONObject restored = await(RESTORE).getJSONObject("result").getJSONArray("transactions").getJSONObject(0);
        assertEquals(0, restored.getInt("errorCode"));
        assertEquals(stampId, restored.getString("stampId"));
        assertEquals("Consumed", restored.getString("state"));
        assertEquals("consumed", server.getState(stampId));
        assertEquals(0, pay().getInt("errorCode") == 24001 ? 0 : 1);
    }

    @Test
    public void paymentRefusedBeforeTheVendor() throws Exception {
        NPAForUnreal.billingPayment("not json");
        assertEquals(100101, await(PAYMENT).getInt("errorCode"));
        NPAForUnreal.billingPayment("{\"productId\":\"gem_100\"}");
        assertEquals(100051, await(PAYMENT).getInt("errorCode"));
        NPAForUnreal.billingPayment("{\"productId\":\"gem_100\",\"userId\":\"77\",\"meta\":\"{broken\"}");
        assertEquals(100101, await(PAYMENT).getInt("errorCode"));

        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        NPAForUnreal.billingPayment(GEM);
        assertEquals(100311, await(PAYMENT).getInt("errorCode"));
        PaidStore.finishPurchaseScreen(activity);
        assertEquals(100200, await(PAYMENT).getInt("errorCode"));
    }

    @Test
    public void consumeReplyWithoutProductIdFails() throws Exception {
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
        try {
            JSONObject payment = pay();
            assertEquals("Purchased", payment.getString("state"));
            assertEquals(100014, payment.getInt("errorCode"));
        } finally {
            odd.stop(0);
        }
    }

    /** A paid payment of gem_100; returns its result's transaction fields with the error code. */
    private JSONObject pay() throws Exception {
        PaidStore.setPaid(true);
        NPAForUnreal.billingPayment(GEM);
        idleUntilPurchaseScreen();
        PaidStore.finishPurchaseScreen(activity);
        JSONObject result = await(PAYMENT);
        return result.getJSONObject("result").put("errorCode", result.getInt("errorCode"));
    }

    private void idleUntilPurchaseScreen() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no purchase screen", shadowOf(activity).peekNextStartedActivityForResult());
    }

    /** Idles until the engine received a result of the tag, takes it out and returns its json. */
    private static JSONObject await(int tag) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (GameActivity.results) {
                for (GameActivity.EngineResult result : GameActivity.results) {
                    if (result.requestTag == tag) {
                        GameActivity.results.remove(result);
                        return new JSONObject(result.json);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result for tag " + tag);
    }
}
