/*
 * Runs a loopback HTTP server on a free port whose handlers move in-memory stamps through issued,
 * purchased, consumed, finished and canceled, and getState lets a caller read a stamp's state
 * directly.
 */
package com.callalin.platform.stampserver;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store's stamp server (not rebuilt here): a loopback HTTP server on a free port
 * that keeps its stamps in memory. It issues stamps, checks the store's receipts, consumes,
 * refreshes tokens, finishes, cancels and lists what is left to restore, all from what it is sent.
 * Every call is a JSON POST; an error is a non-2xx reply of {"code", "message"}.
 * The app reaches it through NexonStore.setServerScheme("http") and setServerDomain(getDomain()).
 */
public class StampServer {

    private static final int NOT_FOUND_STAMP_ID = 24706;
    private static final int PURCHASE_CANCELED = 24703;
    private static final int ALREADY_CONSUMED_RECEIPT = 24702;
    private static final int NEED_TO_RESTORE = 24001;
    private static final int PARAMETER_INVALID = 100013;

    private static class Stamp {
        String id;
        String productId;
        String userId;
        String state = "issued";
        String token;
        String orderId;
        boolean promotion;
    }

    private static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Stamp> stamps = new LinkedHashMap<String, Stamp>();

    private StampServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public static StampServer start() throws IOException {
        return new StampServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** host:port for NexonStore.setServerDomain. */
    public String getDomain() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The state of a stamp (issued, purchased, consumed, finished, canceled), or null. */
    public synchronized String getState(String stampId) {
        Stamp stamp = stamps.get(stampId);
        return stamp == null ? null : stamp.state;
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            try {
                reply = handle(exchange.getRequestURI().getPath(), request);
            } catch (Refusal refusal) {
                status = refusal.status;
                reply = new JSONObject().put("code", refusal.code).put("message", refusal.getMessage());
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized JSONObject handle(String path, JSONObject request) throws JSONException, Refusal {
        if ("/issue".equals(path)) {
            Stamp stamp = newStamp(request);
            for (Stamp other : stamps.values()) {
                if (other.userId.equals(stamp.userId) && other.productId.equals(stamp.productId)
                        && ("purchased".equals(other.state) || "consumed".equals(other.state))) {
                    throw new Refusal(409, NEED_TO_RESTORE, "need to restore. call the restore API");
                }
            }
            stamps.put(stamp.id, stamp);
            return new JSONObject().put("stamp_id", stamp.id);
        } else if ("/promotion/issue".equals(path)) {
            Stamp stamp = newStamp(request);
            stamp.promotion = true;
            checkReceipt(stamp, request);
            stamps.put(stamp.id, stamp);
            return new JSONObject().put("stamp_id", stamp.id);
        } else if ("/purchase".equals(path)) {
            Stamp stamp = find(request.optString("stamp_id"));
            requireState(stamp, "issued");
            checkReceipt(stamp, request);
            stamp.state = "purchased";
            return new JSONObject().put("stamp_id", stamp.id);
        } else if ("/consume".equals(path)) {
            Stamp stamp = find(request.optString("stamp_id"));
            requireState(stamp, "purchased");
            stamp.state = "consumed";
            stamp.token = UUID.randomUUID().toString();
            return new JSONObject().put("stamp_token", stamp.token).put("product_id", new JSONArray().put(stamp.productId));
        } else if ("/token".equals(path)) {
            Stamp stamp = find(request.optString("stamp_id"));
            if (!"consumed".equals(stamp.state)) {
                throw new Refusal(404, NOT_FOUND_STAMP_ID, "no consumed stamp " + stamp.id);
            }
            stamp.token = UUID.randomUUID().toString();
            return new JSONObject().put("stamp_token", stamp.token);
        } else if ("/finish".equals(path)) {
            String token = request.optString("stamp_token");
            for (Stamp stamp : stamps.values()) {
                if (token.equals(stamp.token) && "consumed".equals(stamp.state)) {
                    stamp.state = "finished";
                    return new JSONObject();
                }
            }
            throw new Refusal(404, NOT_FOUND_STAMP_ID, "no consumed stamp has this token");
        } else if ("/cancel".equals(path)) {
            Stamp stamp = find(request.optString("stamp_id"));
            if (!"canceled".equals(stamp.state)) {
                requireState(stamp, "issued");
            }
            stamp.state = "canceled";
            return new JSONObject();
        } else if ("/restore".equals(path)) {
            JSONArray list = new JSONArray();
            for (Stamp stamp : stamps.values()) {
                if (stamp.userId.equals(request.optString("user_id")) && "consumed".equals(stamp.state)) {
                    list.put(new JSONObject().put("stamp_id", stamp.id).put("product_id", new JSONArray().put(stamp.productId)));
                }
            }
            return new JSONObject().put("stamps", list);
        }
        throw new Refusal(404, PARAMETER_INVALID, "no such call " + path);
    }

    private Stamp newStamp(JSONObject request) throws Refusal {
        Stamp stamp = new Stamp();
        stamp.id = UUID.randomUUID().toString();
        stamp.productId = request.optString("product_id");
        stamp.userId = request.optString("user_id");
        if (stamp.productId.isEmpty() || stamp.userId.isEmpty() || request.optString("client_id").isEmpty()
                || request.optString("ticket").isEmpty()) {
            throw new Refusal(400, PARAMETER_INVALID, "product_id, user_id, client_id and ticket are required");
        }
        return stamp;
    }

    private Stamp find(String stampId) throws Refusal {
        Stamp stamp = stamps.get(stampId);
        if (stamp == null) {
            throw new Refusal(404, NOT_FOUND_STAMP_ID, "can not find stamp id " + stampId);
        }
        return stamp;
    }

    private static void requireState(Stamp stamp, String state) throws Refusal {
        if (state.equals(stamp.state)) {
            return;
        }
        if ("issued".equals(stamp.state) || "canceled".equals(stamp.state)) {
            throw new Refusal(409, PURCHASE_CANCELED, "stamp " + stamp.id + " is " + stamp.state);
        }
        throw new Refusal(409, ALREADY_CONSUMED_RECEIPT, "stamp " + stamp.id + " is " + stamp.state);
    }

    /**
     * The receipt must carry the store's signature, be paid, name the stamp's product and, unless
     * the stamp is a promotion, the stamp itself as payload; one order pays for one stamp.
     */
    private void checkReceipt(Stamp stamp, JSONObject request) throws Refusal {
        String receipt = request.optString("receipt");
        JSONObject purchase;
        try {
            purchase = new JSONObject(receipt);
        } catch (JSONException e) {
            throw new Refusal(400, PURCHASE_CANCELED, "receipt is not readable");
        }
        String payload = purchase.optString("developerPayload");
        // The signature is compared with the SHA-256 digest from the billing stub's sign, so only
        // receipts made by that stub pass, and receipts that Google Play signs with RSA would fail
        // here.
        if (!InAppBillingService.sign(receipt).equals(request.optString("signature"))
                || purchase.optInt("purchaseState", -1) != 0
                || !stamp.productId.equals(purchase.optString("productId"))
                || !(stamp.promotion ? payload.isEmpty() : stamp.id.equals(payload))) {
            throw new Refusal(409, PURCHASE_CANCELED, "purchase canceled in receipt");
        }
        String orderId = purchase.optString("orderId");
        for (Stamp other : stamps.values()) {
            if (other != stamp && orderId.equals(other.orderId)) {
                throw new Refusal(409, ALREADY_CONSUMED_RECEIPT, "already consumed receipt");
            }
        }
        stamp.orderId = orderId;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
