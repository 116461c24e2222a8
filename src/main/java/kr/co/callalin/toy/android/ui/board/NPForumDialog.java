/*
 * Opens a forum page in a full-screen WebView: one forum chosen by id, or the forum root when the
 * id is -1. The id travels through the fragment arguments and is read in onCreate. It then shapes
 * both the auth redirect in getURL and the root address that checkCanGoBack treats as the top
 * page.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.session.NXToySession;

public class NPForumDialog extends NPWebDialogFullScreen {

	public static final String TAG = "NPForumDialog";
	private static final String KEY_FORUM_ID = "forumId";
	private int forumId;
	private String forumURLPrefix;

	public static NPForumDialog newInstance(int forumId) {
		NPForumDialog fragment = new NPForumDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putInt(KEY_FORUM_ID, forumId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 is both the default when no id was stored and the marker for the forum root.
		forumId = getArguments().getInt(KEY_FORUM_ID, -1);
	}

	@Override
	public void initContent(Dialog dialog) {
		super.initContent(dialog);

		// With forumId 7 the prefix is the page server URL plus /forum/7; with -1 it is the page
		// server URL plus /forum.
		if (forumId != -1) {
			forumURLPrefix = NXToyRequestType.getPageServerURL() + "/forum/" + forumId;
		} else forumURLPrefix = NXToyRequestType.getPageServerURL() + "/forum";
	}

	@Override
	protected String getURL() {

		NXToySession session = NXToySessionManager.getInstance(getActivity()).getSession();

		// Create query
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(NXToyRequestType.getPageServerURL()).append("/auth?");
		queryBuilder.append("client_id=").append(NPCommonPrefCtl.getInstance().getServiceClientId());
		queryBuilder.append("&npsn=").append(session.getNpsn());
		queryBuilder.append("&np_token=").append(session.getNptoken());
		queryBuilder.append("&redirect_uri=/forum");
		// The redirect mirrors the prefix, so forumId 7 gives redirect_uri=/forum/7 and -1 gives
		// redirect_uri=/forum.
		if (forumId != -1) {
			queryBuilder.append("/").append(forumId);
		}

		// Create URL
		return queryBuilder.toString();
	}

	@Override
	public WebViewClient getWebViewClient() {
		return new NPWebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			};

			public void checkCanGoBack(WebView view, String url) {
				// Only an exact match with forumURLPrefix counts as the top page, where the
				// history is cleared and the back button hidden. Elsewhere the button is shown
				// when the WebView can go back.
				if (url.equals(forumURLPrefix)) {
					view.clearHistory();
					if (backButton != null) {
						backButton.setVisibility(View.GONE);
					}
				} else if (view.canGoBack() && backButton != null) {
					backButton.setVisibility(View.VISIBLE);
				}
			};
		};
	}

	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}
}
