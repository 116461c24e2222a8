/*
 * Each request subclass builds its fields with body and passes them to send along with its path.
 * send adds the shared fields at once, then hands the blocking HTTP exchange to the executor. The
 * worker reads the reply and turns it into either a data object or a StampApiError, then posts the
 * outcome to a main-looper Handler. Nothing is kept between calls apart from the values read from
 * NexonStore.
 */
package com.callalin.platform.store.billing.api;

import android.os.Handler;
import android.os.Looper;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the stamp server: a JSON POST to getServerScheme()://getServerDomain()/path, run on
 * NexonStore's executor. Each body also carries the client id, the ticket, the market type and the
 * user type. A 2xx reply goes to onResponse, any other reply to onError with the body's code and
 * message; both are called on the main thread.
 */
public abstract class StampApiRequest {

    private static final String TAG = StampApiRequest.class.getName();
    /**
     * Applied separately to connecting and to each read; a timeout surfaces as an IOException and
     * so is reported as NetworkError.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface Callback {
        void onResponse(JSONObject data);
        void onError(StampApiError error);
    }

    /** A body of key, value pairs; null values are left out. */
    static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            // Arguments alternate key then value, so a key sits at each even index; putOpt skips a
            // pair whose value is null, e.g. body("a", "x", "b", null) gives {"a":"x"}.
            for (int i = 0; i < pairs.length; i += 2) {
                body.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.toString());
        }
        return body;
    }

    static void send(final String path, final JSONObject body, final Callback callback) {
        try {
            // putOpt leaves client_id out when NexonStore has none; the other three shared fields
            // are written with put.
            body.putOpt("client_id", NexonStore.getClientId());
            body.put("ticket", NexonStore.getTicket());
            body.put("market_type", NexonStore.MARKET_TYPE);
            body.put("user_type", NexonStore.USER_TYPE);
        } catch (JSONException e) {
            Logger.e(TAG, e.toString());
        }
        // The URL is built on the calling thread, so a scheme or domain change after this call
        // does not affect a request already queued.
        final String url = NexonStore.getServerScheme() + "://" + NexonStore.getServerDomain() + path;
        NexonStore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                StampApiError error = null;
                HttpURLConnection connection = null;
                try {
                    Logger.d(TAG, "request " + url + " " + body);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int status = connection.getResponseCode();
                    // status / 100 == 2 picks the 2xx range: 200 and 204 give 2, 404 gives 4; for
                    // any other status the error stream is read instead.
                    String text = read(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
                    Logger.d(TAG, "response " + status + " " + text);
                    // A reply that is not a JSON object, including the empty string that read
                    // returns for a missing stream, throws JSONException and is reported as
                    // InternalParseError.
                    JSONObject reply = new JSONObject(text);
                    if (status / 100 == 2) {
                        data = reply;
                    } else {
                        // The server's own code and message are used; a body without code falls
                        // back to UnknownError, and the description records the status, e.g. "http
                        // status 500".
                        error = new StampApiError(reply.optInt("code", Constants.ErrorCode.UnknownError.getValue()),
                                reply.optString("message"), "http status " + status);
                    }
                } catch (IOException e) {
                    error = StampApiError.create(Constants.ErrorCode.NetworkError, e.toString());
                } catch (JSONException e) {
                    error = StampApiError.create(Constants.ErrorCode.InternalParseError, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Final copies let the main-thread Runnable see the outcome; exactly one of the
                // two is set when the worker gets here, so the callback gets either onError or
                // onResponse.
                final JSONObject response = data;
                final StampApiError responseError = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseError != null) {
                            callback.onError(responseError);
                        } else {
                            callback.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Bytes are gathered first and decoded as UTF-8 once at the end, so a multi-byte character
        // split between two 4096-byte chunks still decodes correctly.
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
