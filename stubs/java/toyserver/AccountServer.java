/*
 * Each POST under /api/ is parsed as a JSON object and passed, with its last path segment as the
 * request type, to the synchronized answer method. The reply is wrapped in an envelope whose
 * errorCode is 0, the ApiError's code, or 400 when parsing or a field lookup throws, and it is
 * sent with HTTP status 200. Login keys of the form loginType:id map to an npsn, so repeating
 * Login with the same type and id reuses the account and only issues a new token. Authorized
 * requests go through authorize, which checks the expired set (5002), then that the token belongs
 * to the request's npsn (5001), then withdrawal (1205).
 */
package toyserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the account server's API (its pages need nothing: Robolectric's WebView loads
 * none). A loopback HTTP server on a free port that keeps accounts, tokens, guest accounts per
 * device, terms and agreements, policies, push agreements, push registration ids per device,
 * migration tokens and banners in memory and answers each request (POST /api/&lt;request
 * type&gt;, JSON) from it.
 */
public class AccountServer {
    public static final int POLICY_COLLECTION_PHONE_NUMBER = 2505;
    public static final int POLICY_NONE_TARGET_USER = 2501;

    /** The service info it hands out. */
    public String clientId = "toy-client-1";
    public String title = "Security";
    public boolean global = true;
    public List<Integer> membershipList = new ArrayList<Integer>(Arrays.asList(9999, 4, 5, 106, 1, 8));
    public List<Integer> policies = new ArrayList<Integer>(Arrays.asList(POLICY_COLLECTION_PHONE_NUMBER));
    /** While set, each token it issues is already expired, as with a server clock that runs ahead. */
    public volatile boolean tokensIssuedExpired;

    static class Account {
        long npsn;
        String npaCode;
        String accountId;
        int type;
        String country;
        String password;
        boolean withdrawn;
        int pushAgree;
        String pushCreatedAt;
        final Map<Integer, Integer> agreedTerms = new HashMap<Integer, Integer>();
    }

    static class Term {
        final int termID;
        final String type;
        final String title;
        final String contents;

        Term(int termID, String type, String title, String contents) {
            this.termID = termID;
            this.type = type;
            this.title = title;
            this.contents = contents;
        }
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<Long, Account> accounts = new HashMap<Long, Account>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Set<String> expiredTokens = new HashSet<String>();
    private final Map<String, Long> logins = new HashMap<String, Long>();
    private final Map<String, Long> mgTokens = new HashMap<String, Long>();
    private final Map<Long, Long> conflicts = new HashMap<Long, Long>();
    private final Set<String> consentedPhones = new HashSet<String>();
    private final Map<Integer, JsonArray> banners = new HashMap<Integer, JsonArray>();
    private final Map<String, String> pushRegistrations = new HashMap<String, String>();
    public final List<Term> terms = new ArrayList<Term>(Arrays.asList(
            new Term(1, "required", "Terms of Service", "The terms of service."),
            new Term(2, "required", "Privacy Policy", "The privacy policy."),
            new Term(3, "optional toast", "Night-time Push", "Push messages at night.")));
    private final SecureRandom random = new SecureRandom();
    private long nextNpsn = 1000001;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                JsonObject response;
                try {
                    JsonObject request = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
                    JsonObject result = answer(path.substring(path.lastIndexOf('/') + 1), request);
                    response = new JsonObject();
                    response.addProperty("errorCode", 0);
                    response.addProperty("errorText", "");
                    response.addProperty("errorDetail", "");
                    response.add("result", result);
                    if (result.has("email")) {
                        // The email user info sits at the top level.
                        response.add("email", result.get("email"));
                        response.add("extend", result.get("extend"));
                    }
                } catch (ApiError e) {
                    response = new JsonObject();
                    response.addProperty("errorCode", e.code);
                    response.addProperty("errorText", e.getMessage());
                    response.addProperty("errorDetail", e.getMessage());
                } catch (RuntimeException e) {
                    response = new JsonObject();
                    response.addProperty("errorCode", 400);
                    response.addProperty("errorText", "bad request");
                    response.addProperty("errorDetail", e.toString());
                }
                byte[] body = response.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** The address the app's NPAccountServerURL setting takes. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Expires a token: requests carrying it are answered 5002 until it is refreshed. */
    public synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    /** Adds a banner to the group the app asks for by its group code. */
    public synchronized void addBanner(int groupCode, String title, String landInfo) {
        if (!banners.containsKey(groupCode)) {
            banners.put(groupCode, new JsonArray());
        }
        JsonObject banner = new JsonObject();
        banner.addProperty("bannerId", groupCode * 100 + banners.get(groupCode).size() + 1);
        banner.addProperty("title", title);
        banner.addProperty("landInfo", landInfo);
        banners.get(groupCode).add(banner);
    }

    public synchronized boolean isPushAgreed(long npsn) {
        return accounts.get(npsn).pushAgree == 1;
    }

    /** The push registration id the device with this id sent last, null before that. */
    public synchronized String getPushRegistration(String deviceId) {
        return pushRegistrations.get(deviceId);
    }

    private synchronized JsonObject answer(String type, JsonObject request) throws ApiError {
        JsonObject result = new JsonObject();
        Account account;
        switch (type) {
            case "GetServiceInfo":
                result.addProperty("clientId", clientId);
                result.addProperty("title", title);
                result.addProperty("global", global);
                result.add("membershipList", new Gson().toJsonTree(membershipList));
                return result;
            case "Login":
                int loginType = request.get("loginType").getAsInt();
                String id = string(request, "id");
                if (id == null) {
                    throw new ApiError(1001, "no id for login type " + loginType);
                }
                String key = loginType + ":" + id;
                Long npsn = logins.get(key);
                if (npsn == null) {
                    account = create(loginType, loginType == 9999 ? "guest-" + (nextNpsn) : id, request);
                    logins.put(key, account.npsn);
                } else {
                    account = accounts.get(npsn);
                }
                return session(account);
            case "CreateNPToken":
                String oldToken = string(request, "npToken");
                Long owner = tokens.get(oldToken);
                if (owner == null || owner != request.get("npsn").getAsLong()) {
                    throw new ApiError(1203, "npsn not found");
                }
                tokens.remove(oldToken);
                expiredTokens.remove(oldToken);
                return session(accounts.get(owner));
            case "Logout":
                authorize(request, false);
                tokens.remove(string(request, "npToken"));
                return result;
            case "GetUserInfo":
                account = authorize(request, false);
                result.addProperty("npsn", account.npsn);
                result.addProperty("npaCode", account.npaCode);
                result.addProperty("accountId", account.accountId);
                result.addProperty("type", account.type);
                result.addProperty("country", account.country);
                return result;
            case "Unregister":
                authorize(request, false).withdrawn = true;
                return result;
            case "RecoverUser":
                account = authorize(request, true);
                if (!account.withdrawn) {
                    throw new ApiError(1207, "account is not being withdrawn");
                }
                account.withdrawn = false;
                return result;
            case "ResolveAlreadyLoginedUser":
                Long other = conflicts.remove(authorize(request, false).npsn);
                if (other == null) {
                    throw new ApiError(1204, "no login conflict");
                }
                tokens.remove(string(request, "npToken"));
                return session(accounts.get(other));
            case "GetCountry":
                result.addProperty("country", authorize(request, false).country);
                return result;
            case "LoadLocatedCountry":
                result.addProperty("country", countryOf(request));
                return result;
            case "OnPush":
            case "OffPush":
                account = authorize(request, false);
                account.pushAgree = type.equals("OnPush") ? 1 : 0;
                account.pushCreatedAt = now();
                result.addProperty("createdAt", account.pushCreatedAt);
                return result;
            case "GetPolicy":
                authorize(request, false);
                JsonArray policyList = new JsonArray();
                for (int code : policies) {
                    JsonObject policy = new JsonObject();
                    policy.addProperty("code", code);
                    policyList.add(policy);
                }
                result.add("policy", policyList);
                return result;
            case "ValidatePolicy":
                authorize(request, false);
                if (request.get("code").getAsInt() != POLICY_COLLECTION_PHONE_NUMBER) {
                    throw new ApiError(2502, "unknown policy");
                }
                String phone = string(request, "phone");
                String method = string(request, "method");
                if ("put".equals(method)) {
                    consentedPhones.add(phone);
                } else if ("delete".equals(method)) {
                    consentedPhones.remove(phone);
                } else if (!"get".equals(method)) {
                    throw new ApiError(2503, "unknown method " + method);
                }
                result.addProperty("code", consentedPhones.contains(phone) ? POLICY_NONE_TARGET_USER : POLICY_COLLECTION_PHONE_NUMBER);
                return result;
            case "GetTerms":
            case "GetTermsList":
                account = signedIn(request);
                // GetTerms and the "app" list are what is still to agree to; the plain list is all.
                boolean toAgree = "GetTerms".equals(type) || "app".equals(string(request, "termsMethod"));
                JsonArray termList = new JsonArray();
                for (Term term : terms) {
                    JsonObject item = new JsonObject();
                    item.addProperty("termID", term.termID);
                    item.addProperty("type", term.type);
                    item.addProperty("title", term.title);
                    item.addProperty("contents", term.contents);
                    Integer agreed = account == null ? null : account.agreedTerms.get(term.termID);
                    if (toAgree && agreed != null && agreed == 1) {
                        continue;
                    }
                    item.addProperty("isAgree", agreed == null ? 0 : agreed);
                    termList.add(item);
                }
                result.add("terms", termList);
                return result;
            case "AgreeTerms":
                account = signedIn(request);
                if (account != null && request.has("terms")) {
                    for (JsonElement term : request.getAsJsonArray("terms")) {
                        JsonObject item = term.getAsJsonObject();
                        account.agreedTerms.put(item.get("termID").getAsInt(), item.get("isAgree").getAsInt());
                    }
                }
                result.addProperty("agreeAt", now());
                return result;
            case "CreateMGToken":
            case "CreateMGTokenForGcid":
                account = authorize(request, false);
                String mgToken = migrationToken();
                mgTokens.put(mgToken, account.npsn);
                result.addProperty("mgToken", mgToken);
                return result;
            case "ValidateMGToken":
                if (!mgTokens.containsKey(string(request, "mgToken"))) {
                    throw new ApiError(1206, "invalid migration token");
                }
                return result;
            case "Migration":
                Long restored = mgTokens.remove(string(request, "mgToken"));
                if (restored == null) {
                    throw new ApiError(1206, "invalid migration token");
                }
                JsonObject migrated = session(accounts.get(restored));
                result.add("npsn", migrated.get("npsn"));
                result.add("npToken", migrated.get("npToken"));
                return result;
            case "GetBannerList":
                JsonArray group = banners.get(request.get("groupCode").getAsInt());
                result.add("banners", group == null ? new JsonArray() : group.deepCopy());
                return result;
            case "GetEmailUserInfo":
                account = authorize(request, false);
                if (account.type != 4) {
                    throw new ApiError(2003, "not an email account");
                }
                JsonObject extend = new JsonObject();
                extend.addProperty("id", String.valueOf(account.npsn));
                result.addProperty("email", account.accountId);
                result.add("extend", extend);
                return result;
            case "EmailAccountSignUp":
                String email = string(request, "email");
                if (logins.containsKey("4:" + email)) {
                    throw new ApiError(2001, "email already registered");
                }
                // A sign-up with a session (linking email) gives the address to the signed-in account,
                // which becomes an email account.
                account = signedIn(request);
                if (account == null) {
                    account = create(4, email, request);
                }
                account.accountId = email;
                account.type = 4;
                account.password = string(request, "password");
                logins.put("4:" + email, account.npsn);
                return session(account);
            case "EmailAccountResetPassword":
                if (!logins.containsKey("4:" + string(request, "email"))) {
                    throw new ApiError(2002, "email not registered");
                }
                return result;
            case "RegisterPushToken":
                String registrationId = string(request, "registrationId");
                if (registrationId == null || string(request, "deviceId") == null) {
                    throw new ApiError(1001, "no registration id or device id");
                }
                pushRegistrations.put(string(request, "deviceId"), registrationId);
                return result;
            case "CheckEmailAccount":
                result.addProperty("isRegist", logins.containsKey("4:" + string(request, "email")));
                return result;
            case "EmailAccountLogin":
            case "GetNPSN":
                Long emailNpsn = logins.get("4:" + string(request, "email"));
                if (emailNpsn == null) {
                    throw new ApiError(type.equals("GetNPSN") ? 1203 : 2002, "email not registered");
                }
                account = accounts.get(emailNpsn);
                if (!account.password.equals(string(request, "password"))) {
                    throw new ApiError(2004, "wrong password");
                }
                if (type.equals("GetNPSN")) {
                    result.addProperty("npsn", account.npsn);
                    result.addProperty("npaCode", account.npaCode);
                    result.addProperty("accountId", account.accountId);
                    result.addProperty("type", account.type);
                    return result;
                }
                return session(account);
            case "SnsConnect":
                account = authorize(request, false);
                String link = request.get("loginType").getAsInt() + ":" + string(request, "id");
                Long linked = logins.get(link);
                if (linked != null && linked != account.npsn) {
                    conflicts.put(account.npsn, linked);
                    throw new ApiError(1201, "already linked to another account");
                }
                logins.put(link, account.npsn);
                return result;
            case "SnsDisconnect":
                account = authorize(request, false);
                String prefix = request.get("loginType").getAsInt() + ":";
                boolean unlinked = false;
                for (Map.Entry<String, Long> login : new ArrayList<Map.Entry<String, Long>>(logins.entrySet())) {
                    if (login.getKey().startsWith(prefix) && login.getValue() == account.npsn) {
                        logins.remove(login.getKey());
                        unlinked = true;
                    }
                }
                if (!unlinked) {
                    throw new ApiError(1208, "not connected");
                }
                return result;
            default:
                throw new ApiError(404, "unknown request " + type);
        }
    }

    private Account create(int type, String accountId, JsonObject request) {
        Account account = new Account();
        account.npsn = nextNpsn++;
        account.npaCode = "NPA" + Long.toHexString(account.npsn * 7919).toUpperCase();
        account.accountId = accountId;
        account.type = type;
        account.country = countryOf(request);
        accounts.put(account.npsn, account);
        return account;
    }

    /** Issues a new token and answers the session. */
    private JsonObject session(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.npsn);
        if (tokensIssuedExpired) {
            expiredTokens.add(token);
        }
        JsonObject session = new JsonObject();
        session.addProperty("npsn", account.npsn);
        session.addProperty("npToken", token);
        session.addProperty("npaCode", account.npaCode);
        session.addProperty("accountId", account.accountId);
        session.addProperty("type", account.type);
        return session;
    }

    private Account authorize(JsonObject request, boolean allowWithdrawn) throws ApiError {
        String token = string(request, "npToken");
        if (expiredTokens.contains(token)) {
            throw new ApiError(5002, "token expired");
        }
        Long npsn = tokens.get(token);
        if (npsn == null || npsn != request.get("npsn").getAsLong()) {
            throw new ApiError(5001, "invalid token");
        }
        Account account = accounts.get(npsn);
        if (account.withdrawn && !allowWithdrawn) {
            throw new ApiError(1205, "account is being withdrawn");
        }
        return account;
    }

    private Account signedIn(JsonObject request) {
        try {
            return authorize(request, false);
        } catch (ApiError e) {
            return null;
        }
    }

    private static String countryOf(JsonObject request) {
        String locale = string(request, "locale");
        return locale != null && locale.indexOf('_') > 0 ? locale.substring(locale.indexOf('_') + 1) : "KR";
    }

    private String migrationToken() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder token = new StringBuilder();
        while (token.length() < 16 || mgTokens.containsKey(token.toString())) {
            if (token.length() == 16) {
                token.setLength(0);
            }
            token.append(letters.charAt(random.nextInt(letters.length())));
        }
        return token.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
