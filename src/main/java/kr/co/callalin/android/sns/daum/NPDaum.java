package kr.co.callalin.android.sns.daum;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;

/**
 * Daum login (type 5) through the OAuth page's implicit grant in NPDaumLoginWebDialog. The client id
 * and the OAuth page's address come from the manifest meta-data NPDaumClientID and NPDaumOAuthURL.
 */
public class NPDaum extends NPAuthPlugin {
    public static final String SERVICE_NAME = "daum";
    public static final int CODE_LOGIN_FAILED = 90202;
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
        String clientId = null;
        String oauthUrl = null;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                clientId = metaData.getString("NPDaumClientID");
                oauthUrl = metaData.getString("NPDaumOAuthURL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            NXLog.error(e.toString());
        }
        if (NXStringUtil.isNull(clientId) || NXStringUtil.isNull(oauthUrl)) {
            listener.onResult(CODE_LOGIN_FAILED, "Daum client id or OAuth address not set", null);
            return;
        }

        String url = Uri.parse(oauthUrl).buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", "daum-" + clientId + "://oauth")
                .build().toString();

        mDaumOAuthLoginHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mDaumOAuthLoginHandler = null;
                Uri uri = (Uri) msg.obj;
                String accessToken = uri.getQueryParameter("access_token");
                if (msg.what == 1 && NXStringUtil.isNotNull(accessToken)) {
                    getEditor().putString(PREF_ACCESS_TOKEN, accessToken).commit();
                    listener.onResult(0, null, tokenBundle(accessToken));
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
        getEditor().remove(PREF_ACCESS_TOKEN).commit();
        if (listener != null) {
            listener.onResult(0, null, null);
        }
    }

    /**
     * Daum's profile API is not reached from here.
     */
    @Override
    public void getUserInfo(Context context, NPAuthListener listener) {
        listener.onResult(90200, "not supported", null);
    }

    @Override
    public void getFriends(Context context, boolean appFriends, NPAuthFriendsListener listener) {
        listener.onResult(90200, null, false, null);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        if (isConnected()) {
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

    private static Bundle tokenBundle(String accessToken) {
        Bundle token = new Bundle();
        token.putString(KEY_ACCESSTOKEN, accessToken);
        token.putString(KEY_SECRETTOKEN, "");
        return token;
    }
}
