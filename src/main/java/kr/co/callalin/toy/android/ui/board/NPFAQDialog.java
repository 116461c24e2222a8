/*
 * Shows a FAQ or notice list web page, choosing the layout and the URL by whether NPAccount
 * reports a global setup. onCreate caches that flag. initContent then inflates either the common
 * web layout with a back button or the notice layout with a title view. getURL picks either the
 * page server FAQ address or a fixed notice list address keyed by serviceID.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.api.request.NXToyRequestType;

public class NPFAQDialog extends NPWebDialogBase {

	public static final String TAG = "NPFAQDialog";

	private boolean isGlobal;
	private TextView titleTextView;
	
	public static NPFAQDialog newInstance() {
		NPFAQDialog fragment = new NPFAQDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isGlobal = NPAccount.getInstance().isGlobal();
	}

	@Override
	public void initContent(Dialog dialog) {

		// global SDK show new faq
		if (isGlobal) {
			dialog.setContentView(R.layout.commonweb);
			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);
			backButton = (Button) dialog.findViewById(R.id.btnBack);
		} else {
			// This branch does not assign backButton, and it is the only one that assigns
			// titleTextView, which onPageFinished later fills with the page title.
			dialog.setContentView(R.layout.notice);
			titleTextView = (TextView) dialog.findViewById(R.id.tvWebtitle);
			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);

			// On the ICE_CREAM_SANDWICH and ICE_CREAM_SANDWICH_MR1 API levels the WebView gets a
			// semi-transparent dark colour with alpha 149 of 255 instead of full transparency.
			if (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				currentWebView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				currentWebView.setBackgroundColor(Color.argb(149, 29, 39, 54));
			}
		}
	}

	@Override
	protected String getURL() {

		if (isGlobal) {

			// Create query
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append(NXToyRequestType.getPageServerURL()).append("/faq?");
			queryBuilder.append("client_id=").append(NPCommonPrefCtl.getInstance().getServiceClientId());

			return queryBuilder.toString();
		} else {
			NPAccount account = NPAccount.getInstance();
			String urlFormat = "https://npacapi.example/view/noticeList.nx?language=ko&svcID=%s&boardID=2";
			// Formats account.serviceID into the fixed notice list address, which carries fixed
			// language and board parameters.
			return String.format(urlFormat, account.serviceID);
		}

	}

	@Override
	public WebViewClient getWebViewClient() {
		return new NPWebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The global flag is read again from NPAccount here rather than from isGlobal. The
				// title is set only in the non-global case, the one where titleTextView was
				// assigned.
				if (view != null && !NPAccount.getInstance().isGlobal()) {
					titleTextView.setText(view.getTitle());
				}

			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			};
		};
	}

	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}
}
