package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * A sign-in service NPAccount logs in through. Success data carries KEY_ACCESSTOKEN,
 * KEY_SECRETTOKEN and KEY_ID (email login: "toysession" and "toyresult").
 */
public abstract class NPAuthPlugin {
    public static final String KEY_ACCESSTOKEN = "KEY_ACCESSTOKEN";
    public static final String KEY_SECRETTOKEN = "KEY_SECRETTOKEN";
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_EMAIL = "KEY_EMAIL";

    protected Context context;

    /**
     * The signed-in session as JSON; NPAccount sets it before each call, null before a login.
     */
    public String extraData;

    public NPAuthPlugin(Context context) {
        this.context = context;
    }

    public SharedPreferences getPref() {
        return context.getSharedPreferences("npsns_" + getServiceName(), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    public abstract void login(Activity activity, NPAuthListener listener);

    public abstract void logout(Context context, NPAuthListener listener);

    public abstract void getUserInfo(Context context, NPAuthListener listener);

    public abstract void getFriends(Context context, boolean appFriends, NPAuthFriendsListener listener);

    /**
     * Page nextPage (0 is the first) of the friends; a plugin without pages answers its one list.
     */
    public void getFriends(Context context, int nextPage, boolean appFriends, NPAuthFriendsListener listener) {
        getFriends(context, appFriends, listener);
    }

    public abstract void getAccessToken(Context context, NPAuthListener listener);

    public abstract void isConnect(Context context, NPAuthListener listener);

    public abstract boolean isConnected();

    public abstract String getServiceName();

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
