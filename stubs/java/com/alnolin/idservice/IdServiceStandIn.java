package com.alnolin.idservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ID service the ID SDK (com.alnolin.android.sdk) talks to: a loopback HTTP server
 * (JDK com.sun.net.httpserver) on a free port, keeping apps, accounts and sessions in memory.
 * <pre>
 * GET  /config/{app}                      app configuration of a known app (404 otherwise)
 * GET  /endpoints?experience=             endpoint configuration: urls on the host asked, cookie names
 * GET|POST /login                         login page; a known username and password start a session
 * GET|POST /register                      registration page; a new username and a password make the
 *                                         account and start a session
 * GET  /currentuser/{identity}/{version}  the user of that session, or authenticated false
 * GET  /logout                            ends the session of the identity cookie and clears the cookie
 * GET  /legal/{document}/{language}       a legal document page
 * </pre>
 * A session sets the cookies LID1, SessionIdentity (the session id) and SessionVersion{n} (n counts
 * the logins of the account).
 */
public class IdServiceStandIn {
    public static final String LID1 = "LID1";
    public static final String IDENTITY = "SessionIdentity";
    public static final String VERSION = "SessionVersion";

    private static class Session {
        final String username;
        final String version;

        Session(String username, String version) {
            this.username = username;
            this.version = version;
        }
    }

    private final HttpServer server;
    private final Map<String, String> experiences = new HashMap<String, String>();
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, String> userIds = new HashMap<String, String>();
    private final Map<String, Integer> loginCounts = new HashMap<String, Integer>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();

    public IdServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public synchronized void addApp(String app, String experience) {
        experiences.put(app, experience);
    }

    public synchronized void addAccount(String username, String password) {
        passwords.put(username, password);
        userIds.put(username, UUID.randomUUID().toString());
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> params = params(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.length == 2 && path[0].equals("config") && experiences.containsKey(path[1])) {
                JSONObject config = new JSONObject();
                config.put("experience", experiences.get(path[1]));
                config.put("legoidconfiguration", base + "/endpoints");
                send(exchange, 200, "application/json", config.toString());
            } else if (path[0].equals("endpoints") && (!params.containsKey("experience") || experiences.containsValue(params.get("experience")))) {
                JSONObject endpoints = new JSONObject();
                endpoints.put("MobileLoginUrl", base + "/login");
                endpoints.put("MobileRegistrationUrl", base + "/register");
                endpoints.put("LogoutUrl", base + "/logout");
                endpoints.put("CurrentUserEndpoint", base + "/currentuser");
                endpoints.put("LID1CookieName", LID1);
                endpoints.put("SessionIdentityCookieName", IDENTITY);
                endpoints.put("SessionVersionCookieName", VERSION);
                send(exchange, 200, "application/json", endpoints.toString());
            } else if (path[0].equals("login") || path[0].equals("register")) {
                page(exchange, path[0], params.get("username"), params.get("password"));
            } else if (path.length == 3 && path[0].equals("currentuser")) {
                Session session = sessions.get(path[1]);
                JSONObject user = new JSONObject();
                user.put("authenticated", session != null && session.version.equals(path[2]));
                if (session != null && session.version.equals(path[2])) {
                    user.put("userId", userIds.get(session.username));
                    user.put("username", session.username);
                }
                send(exchange, 200, "application/json", user.toString());
            } else if (path[0].equals("logout")) {
                sessions.remove(cookie(exchange, IDENTITY));
                exchange.getResponseHeaders().add("Set-Cookie", IDENTITY + "=; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", LID1 + "=; Path=/");
                send(exchange, 200, "text/plain", "");
            } else if (path.length == 3 && path[0].equals("legal")
                    && (path[1].equals("privacyPolicy") || path[1].equals("cookiePolicy") || path[1].equals("TermsOfUseForLEGOApps"))) {
                send(exchange, 200, "text/html", "<html><body><h1>" + path[1] + "</h1><p>Language: " + path[2] + "</p></body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The login and registration pages: a form, or on a good submission a new session. */
    private void page(HttpExchange exchange, String page, String username, String password) throws IOException {
        String message = "";
        if (username != null && password != null) {
            boolean register = page.equals("register");
            if (register && (username.isEmpty() || password.isEmpty() || passwords.containsKey(username))) {
                message = "That username cannot be used.";
            } else if (!register && !password.equals(passwords.get(username))) {
                message = "Wrong username or password.";
            } else {
                if (register) {
                    addAccount(username, password);
                }
                int count = loginCounts.containsKey(username) ? loginCounts.get(username) + 1 : 1;
                loginCounts.put(username, count);
                String identity = UUID.randomUUID().toString();
                sessions.put(identity, new Session(username, String.valueOf(count)));
                exchange.getResponseHeaders().add("Set-Cookie", LID1 + "=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", IDENTITY + "=" + identity + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", VERSION + count + "=" + count + "; Path=/");
                send(exchange, 200, "text/html", "<html><body><p>Signed in as " + username + "</p></body></html>");
                return;
            }
        }
        send(exchange, 200, "text/html", "<html><body><p>" + message + "</p><form method=\"post\" action=\"/" + page + "\">"
                + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">" + (page.equals("login") ? "Sign in" : "Create account") + "</button></form></body></html>");
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String item : header.split(";")) {
                String[] pair = item.trim().split("=", 2);
                if (pair[0].equals(name) && pair.length == 2) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Query parameters, and the form fields of a POST body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        String all = (query == null ? "" : query) + "&" + body.toString("UTF-8");
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : all.split("&")) {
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
