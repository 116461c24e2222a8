/*
 * Signs a user in through the ID SDK and keeps only the returned user id in the plugin's
 * preferences; that stored id is the plugin's whole connection state. login reads the
 * configuration address from the manifest and runs the configurator request. Only when that
 * request succeeds does it build and present the login page, whose observer parses the user JSON
 * and answers the listener. isConnected, isConnect and getUserInfo all read the id that login
 * writes and logout removes, so they report a connection only after a successful login and until
 * the next logout.
 */
package kr.co.callalin.android.sns.legoid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.legoid.AppConfigurator;
import com.alnolin.android.sdk.legoid.Login;
import com.alnolin.android.sdk.legoid.Logout;
import com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator;
import com.alnolin.android.sdk.legoid.Interfaces.ILogin;
import com.alnolin.android.sdk.legoid.Interfaces.ILogout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;

/**
 * Login type 106 through the ID SDK: at each login the app configuration (its address from
 * the manifest meta-data NPLegoIdConfigURL), then the ID service's login page, then the current user.
 */
public class NPLegoId extends NPAuthPlugin {
    /**
     * getServiceName returns this; NPAccount uses the service name as the preference key under
     * which it stores a linked id after snsConnect succeeds.
     */
    public static final String SERVICE_NAME = "legoid";
    /**
     * Answered for every login failure: a missing address, a failed or refused configuration, a
     * connection error, a user who is not signed in. A failed logout request also answers it.
     */
    public static final int CODE_LOGIN_FAILED = 90202;
    /**
     * Preference key of the signed-in user id; the key being present is what isConnected tests.
     */
    private static final String PREF_USER_ID = "userId";

    public NPLegoId(Context context) {
        super(context);
    }

    @Override
    public void login(final Activity activity, final NPAuthListener listener) {
        // Built first but used only once the configurator has succeeded, inside
        // onApConfiguratorComplete.
        final ILogin loginObserver = new ILogin() {
            @Override
            public void onLEGOIdLoginComplete(String userID) {
                // The current user as the ID service describes it, e.g. {"authenticated":true,"userId":...}.
                JsonObject user = JsonParser.parseString(userID).getAsJsonObject();
                // A user object without "authenticated", with it false, or without "userId" is
                // treated as not signed in, e.g. {"authenticated":false} answers 90202 rather than
                // throwing on the missing id.
                if (!user.has("authenticated") || !user.get("authenticated").getAsBoolean() || !user.has("userId")) {
                    listener.onResult(CODE_LOGIN_FAILED, "not signed in to the ID service", null);
                    return;
                }
                String id = user.get("userId").getAsString();
                // Committed before the listener runs, so a caller that checks isConnected from
                // inside its callback already sees the user.
                getEditor().putString(PREF_USER_ID, id).commit();
                Bundle data = new Bundle();
                data.putString(KEY_ID, id);
                // Both tokens are empty strings, so NPAccount's loginToServer sends the account
                // server this id with an empty token.
                data.putString(KEY_ACCESSTOKEN, "");
                data.putString(KEY_SECRETTOKEN, "");
                listener.onResult(0, null, data);
            }

            @Override
            public void onLEGOIdLoginConnectionError(ConnectionErrors error, String errorDescription) {
                // The message joins the error constant's text and the description with a space.
                listener.onResult(CODE_LOGIN_FAILED, error + " " + errorDescription, null);
            }

            @Override
            public void onLEGOIdLoginCancelled() {
                // 90201, the same code NPAccount reports as CODE_USER_CANCEL.
                listener.onResult(90201, "user cancel", null);
            }
        };
        // Stays null when the package lookup fails or the manifest has no meta-data, and the check
        // below then answers the missing-address failure.
        String configUrl = null;
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                configUrl = metaData.getString("NPLegoIdConfigURL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            NXLog.error(e.toString());
        }
        // isNull covers both null and "", so an empty meta-data value also fails here.
        if (NXStringUtil.isNull(configUrl)) {
            listener.onResult(CODE_LOGIN_FAILED, "ID SDK configuration address not set", null);
            return;
        }
        new AppConfigurator(new IAppConfigurator() {
            @Override
            public void onApConfiguratorComplete() {
                // A Login takes its page address when made, so it is made once the endpoints are ready.
                new Login(activity, loginObserver).presentLogin();
            }

            @Override
            public void onAppConfiguratorFailed(String errorMsg) {
                listener.onResult(CODE_LOGIN_FAILED, errorMsg, null);
            }

            @Override
            public void onAppConfiguratorRequestFailed(ConnectionErrors error, String errorMsg) {
                listener.onResult(CODE_LOGIN_FAILED, errorMsg, null);
            }

            @Override
            public void onAppConfiguratorRequestCancelled(Boolean isRequestCancelled) {
                // Any cancellation of the configuration request is reported as a user cancel,
                // whatever the Boolean says.
                listener.onResult(90201, "user cancel", null);
            }
        }, activity, configUrl).executeRequest();
    }

    @Override
    public void logout(Context context, final NPAuthListener listener) {
        // The stored id is removed before the request runs, so the plugin reads as disconnected
        // even when the logout request then fails.
        getEditor().remove(PREF_USER_ID).commit();
        new Logout(context, new ILogout() {
            @Override
            public void onLEGOIdLogOutComplete(boolean isLoggedOut) {
                // NPAccount calls logout with a null listener, so each answer checks for one.
                if (listener != null) {
                    listener.onResult(0, null, null);
                }
            }

            @Override
            public void onLEGOIdLogOutRequestFailed(ConnectionErrors error, String errorDescription) {
                if (listener != null) {
                    listener.onResult(CODE_LOGIN_FAILED, errorDescription, null);
                }
            }

            // A cancelled logout answers nothing.
            @Override
            public void onLEGOIdLogOutRequestCancelled(boolean isRequestCancelled) {
            }
        }).executeRequest();
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener listener) {
        // 90200 with no data when no user id is stored.
        if (!isConnected()) {
            listener.onResult(90200, null, null);
            return;
        }
        Bundle data = new Bundle();
        // Only the id is filled; there is no email, so NPAccount's getSnsUserInfo reports a null
        // email for this type.
        data.putString(KEY_ID, getPref().getString(PREF_USER_ID, null));
        listener.onResult(0, null, data);
    }

    @Override
    public void getFriends(Context context, boolean appFriends, NPAuthFriendsListener listener) {
        // Friends are not offered: 90200, no next page and no list.
        listener.onResult(90200, null, false, null);
    }

    /**
     * The ID service's session lives in its cookies: there is no token to hand out.
     */
    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        // Answers at once with 90200, so NPAccount's getSnsTokenList never lists this type.
        listener.onResult(90200, null, null);
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        // 0 when an id is stored, else 90200.
        listener.onResult(isConnected() ? 0 : 90200, null, null);
    }

    @Override
    public boolean isConnected() {
        // A stored empty string still counts as connected; only a missing key does not.
        return getPref().getString(PREF_USER_ID, null) != null;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }
}
