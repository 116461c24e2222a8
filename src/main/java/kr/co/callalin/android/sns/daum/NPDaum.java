/*
 * Signs in to Daum by opening NPDaumLoginWebDialog at the OAuth page with an implicit-grant
 * request. When that dialog posts the redirect to the static handler, the plugin reads the user's
 * id with the token and then stores the token in its preferences. The stored token is the only
 * login state: isConnected, getAccessToken and getUserInfo read it, and logout removes it. Friends
 * are not supported, and the calls that read the token answer 90200 when none is stored.
 */
package kr.co.callalin.android.sns.daum;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;

/**
 * Daum login (type 5) through the OAuth page's implicit grant in NPDaumLoginWebDialog. The client id
 * and the OAuth page's address come from the manifest meta-data NPDaumClientID and NPDaumOAuthURL;
 * the user's id comes from the profile API (/user/me) on the OAuth page's host.
 */
public class NPDaum extends NPAuthPlugin {
    public static final String SERVICE_NAME = "daum";
    /**
     * Given to the listener when the meta-data is missing, when the redirect carries an error or
     * no token, or when the profile read fails.
     */
    public static final int CODE_LOGIN_FAILED = 90202;
    /**
     * Preferences key, inside the file named after SERVICE_NAME, that holds the token of the
     * current login.
     */
    private static final String PREF_ACCESS_TOKEN = "accessToken";

    /**
     * NPDaumLoginWebDialog hands the redirect here: what 1 ok, -1 error; obj the Uri.
     */
    public static Handler mDaumOAuthLoginHandler;

    public NPDaum(Context context) {
        super(context);
    }

    @Override
    public void login(Activity activity, final NPAuthListener listener) {
        String clientId = metaData(activity, "NPDaumClientID");
        final String oauthUrl = metaData(activity, "NPDaumOAuthURL");
        // The request cannot be built without both values, so the listener fails at once and no
        // dialog is shown.
        if (NXStringUtil.isNull(clientId) || NXStringUtil.isNull(oauthUrl)) {
            listener.onResult(CODE_LOGIN_FAILED, "Daum client id or OAuth address not set", null);
            return;
        }

        String url = Uri.parse(oauthUrl).buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", "daum-" + clientId + "://oauth")
                .build().toString();

        // A new handler replaces any earlier one, so only the latest login gets the redirect. It
        // runs on the main looper no matter which thread posts to it.
        mDaumOAuthLoginHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Cleared first, so the static field no longer points at this login once its
                // redirect has arrived.
                mDaumOAuthLoginHandler = null;
                Uri uri = (Uri) msg.obj;
                final String accessToken = uri.getQueryParameter("access_token");
                // Success needs both what == 1 and a non-empty access_token parameter. Otherwise
                // the error parameter, which may be null, goes to the listener.
                if (msg.what == 1 && NXStringUtil.isNotNull(accessToken)) {
                    readUser(oauthUrl, accessToken, new NPAuthListener() {
                        @Override
                        public void onResult(int code, String msg, Bundle data) {
                            if (code == 0) {
                                // The token is saved only after the profile read succeeds, so a
                                // token whose owner cannot be read never makes isConnected true.
                                // commit writes synchronously on the reader thread.
                                getEditor().putString(PREF_ACCESS_TOKEN, accessToken).commit();
                            }
                            // Runs on the profile reader's thread, so the caller's listener is
                            // called off the main thread.
                            listener.onResult(code, msg, data);
                        }
                    });
                } else {
                    listener.onResult(CODE_LOGIN_FAILED, uri.getQueryParameter("error"), null);
                }
            }
        };

        NPDaumLoginWebDialog dialog = NPDaumLoginWebDialog.newInstance(url, clientId);
        dialog.setResultListener(listener);
        dialog.show(activity.getFragmentManager(), NPDaumLoginWebDialog.TAG);
    }

    @Override
    public void logout(Context context, NPAuthListener listener) {
        // Only the stored token is dropped, and nothing is sent to Daum. Here the listener may be
        // null.
        getEditor().remove(PREF_ACCESS_TOKEN).commit();
        if (listener != null) {
            listener.onResult(0, null, null);
        }
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener listener) {
        if (isConnected()) {
            // Reads the OAuth address from the meta-data again on every call. The result arrives
            // on a background thread.
            readUser(metaData(context, "NPDaumOAuthURL"), getPref().getString(PREF_ACCESS_TOKEN, null), listener);
        } else {
            listener.onResult(90200, null, null);
        }
    }

    @Override
    public void getFriends(Context context, boolean appFriends, NPAuthFriendsListener listener) {
        listener.onResult(90200, null, false, null);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        if (isConnected()) {
            // Answered from preferences without any network check.
            listener.onResult(0, null, tokenBundle(getPref().getString(PREF_ACCESS_TOKEN, null)));
        } else {
            listener.onResult(90200, null, null);
        }
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        listener.onResult(isConnected() ? 0 : 90200, null, null);
    }

    @Override
    public boolean isConnected() {
        return NXStringUtil.isNotNull(getPref().getString(PREF_ACCESS_TOKEN, null));
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    private static String metaData(Context context, String key) {
        try {
            // metaData is null when the application element declares none, which is why it is
            // checked.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            NXLog.error(e.toString());
            return null;
        }
    }

    /**
     * Off the UI thread, asks the profile API whose the token is: the token with the user's id, or
     * CODE_LOGIN_FAILED.
     */
    private static void readUser(final String oauthUrl, final String accessToken, final NPAuthListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = tokenBundle(accessToken);
                try {
                    URLConnection connection = new URL(new URL(oauthUrl), "/user/me").openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    // With the \A delimiter, next() returns the whole body as one token. The
                    // JSON's id field becomes KEY_ID, and a missing id throws like a network error
                    // does.
                    data.putString(KEY_ID, new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("id"));
                } catch (Exception e) {
                    NXLog.error("Daum profile: " + e);
                    // Every failure, including an HTTP error raised by getInputStream, ends with
                    // CODE_LOGIN_FAILED and the exception text, and no token bundle is sent.
                    listener.onResult(CODE_LOGIN_FAILED, e.toString(), null);
                    return;
                }
                listener.onResult(0, null, data);
            }
        }).start();
    }

    private static Bundle tokenBundle(String accessToken) {
        Bundle token = new Bundle();
        token.putString(KEY_ACCESSTOKEN, accessToken);
        // An empty secret rather than null fills the KEY_SECRETTOKEN slot that NPAuthPlugin's
        // success data carries.
        token.putString(KEY_SECRETTOKEN, "");
        return token;
    }
}
