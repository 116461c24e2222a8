/*
 * Shows a full-screen "today" page for a group code. The URL is formatted from the stored service
 * client id and the group code passed to newInstance, and it is loaded with the toy headers.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Bundle;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;

public class NPShowTodayDialog extends NPWebDialogFullScreen {

    public static final String TAG = "NPShowTodayDialog";

    /**
     * The %s takes the client id and the %d takes the group code.
     */
    private static final String baseUrl = "https://m.portal.example/today?client_id=%s&gruopCode=%d";
    private static final String KEY_GROUP_CODE  = "groupCode";

    public static NPShowTodayDialog newInstance(int groupCode) {
        NPShowTodayDialog fragment = new NPShowTodayDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putInt(KEY_GROUP_CODE, groupCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getURL() {
        int groupCode = getArguments().getInt(KEY_GROUP_CODE, 0);

        NPCommonPrefCtl commonPrefCtl = NPCommonPrefCtl.getInstance();
        // A null client id becomes "". When NXStringUtil.isNotNull rejects it, getURL returns an
        // empty string. With client id "abc" and group 3, the query ends
        // "client_id=abc&gruopCode=3".
        String clientId = (commonPrefCtl.getServiceClientId() == null) ? "" : commonPrefCtl.getServiceClientId();
        
        String branchURL = "";
        if (NXStringUtil.isNotNull(clientId)) {
        	branchURL = String.format(baseUrl, clientId, groupCode);
        }
        return branchURL;
    }

    @Override
    public void loadURL(String url) {
        currentWebView.loadUrl(url, getToyHeader());
    }

}
