package kr.co.callalin.android.sns.standin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;

/**
 * Stand-in for the outside sign-in services that have no plugin in the code (login types 1, 8, 3,
 * 104, 101, 102, 103, 9998). Per type it issues this device's user id once and a new access token
 * (and, for 102, a secret) at each login, keeps them in the plugin's preferences, and keeps the
 * friends it is given, answering them in pages of FRIENDS_PER_PAGE in id order.
 */
public class NPStandInAuthPlugin extends NPAuthPlugin {
    private static final String PREF_USER_ID = "userId";
    private static final String PREF_ACCESS_TOKEN = "accessToken";
    private static final String PREF_SECRET_TOKEN = "secretToken";
    /** Small, so that a few friends already fill more than one page. */
    private static final int FRIENDS_PER_PAGE = 2;

    /** Per type: the service's friends of this user, id to whether they use the app. */
    private static final Map<Integer, Map<String, Boolean>> friends = new HashMap<Integer, Map<String, Boolean>>();

    private final int type;

    public NPStandInAuthPlugin(Context context, int type) {
        super(context);
        this.type = type;
    }

    /** Makes id a friend of this device's user on the service of this type. */
    public static synchronized void addFriend(int type, String id, boolean appUser) {
        if (!friends.containsKey(type)) {
            friends.put(type, new TreeMap<String, Boolean>());
        }
        friends.get(type).put(id, appUser);
    }

    @Override
    public void login(Activity activity, NPAuthListener listener) {
        String userId = getPref().getString(PREF_USER_ID, null);
        if (userId == null) {
            userId = type + "-" + UUID.randomUUID();
        }
        getEditor().putString(PREF_USER_ID, userId)
                .putString(PREF_ACCESS_TOKEN, UUID.randomUUID().toString())
                .putString(PREF_SECRET_TOKEN, type == 102 ? UUID.randomUUID().toString() : "")
                .commit();
        Bundle data = tokens();
        data.putString(KEY_ID, userId);
        listener.onResult(0, null, data);
    }

    @Override
    public void logout(Context context, NPAuthListener listener) {
        getEditor().remove(PREF_ACCESS_TOKEN).remove(PREF_SECRET_TOKEN).commit();
        if (listener != null) {
            listener.onResult(0, null, null);
        }
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener listener) {
        if (!isConnected()) {
            listener.onResult(90200, "not connected", null);
            return;
        }
        Bundle data = new Bundle();
        data.putString(KEY_ID, getPref().getString(PREF_USER_ID, null));
        listener.onResult(0, null, data);
    }

    @Override
    public void getFriends(Context context, boolean appFriends, NPAuthFriendsListener listener) {
        getFriends(context, 0, appFriends, listener);
    }

    @Override
    public void getFriends(Context context, int nextPage, boolean appFriends, NPAuthFriendsListener listener) {
        if (!isConnected()) {
            listener.onResult(90200, "not connected", false, null);
            return;
        }
        List<Bundle> list = new ArrayList<Bundle>();
        synchronized (NPStandInAuthPlugin.class) {
            if (friends.containsKey(type)) {
                for (Map.Entry<String, Boolean> friend : friends.get(type).entrySet()) {
                    if (!appFriends || friend.getValue()) {
                        Bundle item = new Bundle();
                        item.putString(KEY_ID, friend.getKey());
                        list.add(item);
                    }
                }
            }
        }
        int from = Math.min(Math.max(nextPage, 0) * FRIENDS_PER_PAGE, list.size());
        int to = Math.min(from + FRIENDS_PER_PAGE, list.size());
        listener.onResult(0, null, to < list.size(), new ArrayList<Bundle>(list.subList(from, to)));
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        if (isConnected()) {
            listener.onResult(0, null, tokens());
        } else {
            listener.onResult(90200, "not connected", null);
        }
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        listener.onResult(isConnected() ? 0 : 90200, null, null);
    }

    @Override
    public boolean isConnected() {
        return getPref().getString(PREF_ACCESS_TOKEN, null) != null;
    }

    @Override
    public String getServiceName() {
        return "standin" + type;
    }

    private Bundle tokens() {
        Bundle data = new Bundle();
        data.putString(KEY_ACCESSTOKEN, getPref().getString(PREF_ACCESS_TOKEN, null));
        data.putString(KEY_SECRETTOKEN, getPref().getString(PREF_SECRET_TOKEN, ""));
        return data;
    }
}
