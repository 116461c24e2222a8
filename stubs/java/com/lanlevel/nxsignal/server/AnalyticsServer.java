package com.lanlevel.nxsignal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics servers (signature, event collector, error channel and
 * configuration), on loopback at a free port and in memory. A configuration's api_server_url and
 * config_server_url point at getUrl().
 * <ul>
 * <li>POST api/create_sig {api_key, nexon_device_id}: {"sig"} computed from both.</li>
 * <li>POST api/events {"events": [...]}: a batch is kept when every event carries a signature
 * this server issued for its nexon_device_id; otherwise 403.</li>
 * <li>POST api/error: the report is kept.</li>
 * <li>GET api/config?current_version=: 200 with the configuration set here when its
 * config_version differs, otherwise 204.</li>
 * </ul>
 */
public class AnalyticsServer {

    private final HttpServer server;
    private final Map<String, String> deviceBySignature = new HashMap<>();
    private final List<List<JSONObject>> batches = new ArrayList<>();
    private final List<JSONObject> errors = new ArrayList<>();
    private String config;

    private AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AnalyticsServer start() throws IOException {
        return new AnalyticsServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL with a trailing slash, as the configuration's URL maps hold it. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<List<JSONObject>> getBatches() {
        return new ArrayList<>(batches);
    }

    public synchronized List<JSONObject> getEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (List<JSONObject> batch : batches) {
            events.addAll(batch);
        }
        return events;
    }

    public synchronized List<JSONObject> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized void setConfig(String config) {
        this.config = config;
    }

    public static String signature(String apiKey, String nexonDeviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((apiKey + ":" + nexonDeviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The client joins base URLs ending in "/" with paths starting with "/"; a request path
        // "//api/config" would parse as an authority, so the raw text is used.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        String method = exchange.getRequestMethod();
        int status;
        String body;
        try {
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/create_sig")) {
                    JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                    String apiKey = request.optString("api_key");
                    String deviceId = request.optString("nexon_device_id");
                    if (apiKey.isEmpty() || deviceId.isEmpty()) {
                        status = 400;
                        body = "{\"error\":\"api_key and nexon_device_id are required\"}";
                    } else {
                        String sig = signature(apiKey, deviceId);
                        deviceBySignature.put(sig, deviceId);
                        status = 200;
                        body = new JSONObject().put("sig", sig).toString();
                    }
                } else if (method.equals("POST") && path.equals("/api/events")) {
                    JSONArray events = new JSONObject(read(exchange.getRequestBody())).getJSONArray("events");
                    List<JSONObject> batch = new ArrayList<>();
                    status = 200;
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        String deviceId = deviceBySignature.get(event.optString("signature"));
                        if (deviceId == null || !deviceId.equals(event.optString("nexon_device_id"))) {
                            status = 403;
                        }
                        batch.add(event);
                    }
                    if (status == 200) {
                        batches.add(batch);
                        body = new JSONObject().put("received", batch.size()).toString();
                    } else {
                        body = "{\"error\":\"signature not issued for the event's device\"}";
                    }
                } else if (method.equals("POST") && path.equals("/api/error")) {
                    errors.add(new JSONObject(read(exchange.getRequestBody())));
                    status = 200;
                    body = new JSONObject().put("received", errors.size()).toString();
                } else if (method.equals("GET") && path.equals("/api/config")) {
                    String currentVersion = query(exchange).get("current_version");
                    if (config != null && !new JSONObject(config).getJSONObject("analytics_configuration")
                            .getString("config_version").equals(currentVersion)) {
                        status = 200;
                        body = config;
                    } else {
                        status = 204;
                        body = null;
                    }
                } else {
                    status = 404;
                    body = "{\"error\":\"no such endpoint\"}";
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = new JSONObject().toString();
        }
        respond(exchange, status, body);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
