package net.daum.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for Daum's OAuth page and profile API (login type 5): a loopback HTTP server (JDK
 * com.sun.net.httpserver) on a free port, keeping users and the tokens it issued in memory.
 * <pre>
 * GET|POST /oauth/authorize   the sign-in page (implicit grant); with a user name it issues a token
 *                             for that user and redirects to redirect_uri#access_token=...
 * GET      /user/me           with "Authorization: Bearer token": {"id": the token's user's id}, or
 *                             401 for a token it did not issue
 * </pre>
 */
public class DaumOAuthServer {
    private final HttpServer server;
    /** User name to the user's id. */
    private final Map<String, String> ids = new HashMap<String, String>();
    /** Token to the user name it was issued for. */
    private final Map<String, String> tokens = new HashMap<String, String>();

    public DaumOAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's NPDaumOAuthURL setting takes. */
    public String getAuthorizeURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/authorize";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        if (path.equals("/oauth/authorize") && params.containsKey("client_id") && params.containsKey("redirect_uri")
                && "token".equals(params.get("response_type"))) {
            String user = params.get("user");
            if (user == null || user.isEmpty()) {
                StringBuilder form = new StringBuilder("<html><body><form method=\"post\">");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    form.append("<input type=\"hidden\" name=\"").append(param.getKey()).append("\" value=\"").append(param.getValue().replace("\"", "&quot;")).append("\"/>");
                }
                send(exchange, 200, "text/html", form.append("<input name=\"user\"/><button type=\"submit\">Sign in</button></form></body></html>").toString());
                return;
            }
            if (!ids.containsKey(user)) {
                ids.put(user, String.valueOf(10000001 + ids.size()));
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "#access_token=" + token + "&token_type=bearer&expires_in=3600");
            send(exchange, 302, "text/plain", "");
        } else if (path.equals("/user/me")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (user == null) {
                send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            } else {
                send(exchange, 200, "application/json", "{\"id\":\"" + ids.get(user) + "\"}");
            }
        } else {
            send(exchange, 400, "text/plain", "bad request");
        }
    }

    /** Query parameters, and the form fields of a POST body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + (body.hasNext() ? body.next() : "")).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
