/*
 * Runs a web page inside a full-size dialog fragment and lets the page open popup windows.
 * onCreateDialog calls the subclass's initContent to bind the views, sets up the first WebView,
 * and loads getURL with the session headers. Each popup is set up the same way, hides the view
 * below it, and becomes currentWebView at the top of webViewList. closeWindow pops back down the
 * stack. A loading dialog shows from the start of a page load until it finishes or fails, and back
 * is ignored while it shows.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.session.NXToySession;

/**
 * A dialog around a WebView. Pages may open popup windows, which stack on webViewList; back walks
 * the current page's history, then closes the top popup, then the dialog. Subclasses bind the
 * views in initContent and give the address in getURL.
 */
public abstract class NPWebDialogBase extends NPDialogFragment {

	/**
	 * Request code matched in onActivityResult to pass the chosen files back to the page.
	 */
	private static final int FILE_CHOOSER_REQUEST_CODE = 100003;

	protected WebView currentWebView;
	protected List<WebView> webViewList = new ArrayList<WebView>();
	protected LinearLayout webViewContainer;
	protected Button closeButton;
	protected Button backButton;
	protected NPLoadingDialog progressDialog;
	/**
	 * Off by default, so pages can't open a file chooser until a subclass turns it on.
	 */
	protected boolean hasFilePermission = false;

	private Map<String, String> extraHeader;
	/**
	 * Held between opening the chooser and getting its result; the page's file input waits on it.
	 */
	private ValueCallback<Uri[]> filePathCallback;

	public abstract void initContent(Dialog dialog);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made in onCreate because onCreateDialog and the page callbacks use it.
		progressDialog = new NPLoadingDialog(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// initContent must set currentWebView, webViewContainer and closeButton, because all three
		// are used below without null checks.
		initContent(dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		setUpWebView(currentWebView);
		// The first WebView is the bottom of the stack, and closeWindow never removes it.
		webViewList.add(currentWebView);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClose();
			}
		});
		// backButton is optional; a layout without one simply gets no back listener.
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}

		// getURL may use currentWebView and set the extra header, so it runs after the set-up.
		loadURL(getURL());
		return dialog;
	}

	private void setUpWebView(WebView webView) {
		WebSettings settings = webView.getSettings();
		// JavaScript windows and multiple-window support are both needed for window.open to reach
		// onCreateWindow below.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		// Every window, popups included, gets its own client from getWebViewClient, so a subclass
		// can change the client for all of them.
		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				WebView popup = new WebView(getActivity());
				setUpWebView(popup);
				// The opener is hidden but stays in the list, so closing the popup can show it
				// again.
				currentWebView.setVisibility(View.GONE);
				webViewContainer.addView(popup, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				webViewList.add(popup);
				currentWebView = popup;

				// The transport hands the new view back to the WebView that asked for a window.
				// sendToTarget completes the hand-off, and returning true says a window was made.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(popup);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				closeWindow();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
				// Returning false tells the WebView no chooser is shown.
				if (!hasFilePermission) {
					return false;
				}
				filePathCallback = callback;
				// Launches the picker intent built from the page's parameters; the fragment gets
				// the answer in onActivityResult.
				startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, and any result that arrives with no pending callback.
		if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
			// parseResult gives null on cancel, and that still answers the page.
			filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			// Cleared so a later result can't answer the same request twice.
			filePathCallback = null;
		}
	}

	/**
	 * The "url" argument.
	 */
	protected String getURL() {
		return getArguments().getString("url");
	}

	protected void loadURL(String url) {
		// The headers go only with this load; links the page follows later are loaded without
		// them.
		currentWebView.loadUrl(url, getToyHeader());
	}

	public WebViewClient getWebViewClient() {
		return new NPWebViewClient();
	}

	/**
	 * The session, service and locale headers every page load carries, plus the extra header.
	 */
	protected Map<String, String> getToyHeader() {
		NPAccount account = NPAccount.getInstance();
		NXToySession session = NXToySessionManager.getInstance(getActivity()).getSession();

		Map<String, String> header = new HashMap<String, String>();
		// The client id comes from the shared prefs instance, whose getInstance() returns null
		// until one has been made.
		header.put("x-toy-client-id", NPCommonPrefCtl.getInstance().getServiceClientId());
		header.put("x-toy-npsn", String.valueOf(session.getNpsn()));
		header.put("x-toy-nptoken", session.getNptoken());
		header.put("x-toy-country", account.getCountry().getCountryCode());
		header.put("x-toy-language", account.getLocale().getLocaleCode());
		if (extraHeader != null) {
			// putAll runs last, so an extra header with the same name replaces a standard one.
			header.putAll(extraHeader);
		}
		return header;
	}

	protected void setExtraHeader(Map<String, String> extraHeader) {
		this.extraHeader = extraHeader;
	}

	/**
	 * Drops the top popup window and shows the one beneath it.
	 */
	protected void closeWindow() {
		// Does nothing when only the first WebView is left, so the dialog's own page is never
		// removed this way.
		if (webViewList.size() > 1) {
			WebView popup = webViewList.remove(webViewList.size() - 1);
			webViewContainer.removeView(popup);
			// The popup is taken out of the container before destroy frees it.
			popup.destroy();
			// The view below becomes current again and is shown, undoing the hide in
			// onCreateWindow.
			currentWebView = webViewList.get(webViewList.size() - 1);
			currentWebView.setVisibility(View.VISIBLE);
		}
	}

	public void onClose() {
		dismiss();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a page is loading.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}
		// The current page's history comes first, then its popup; only with a single page and no
		// history does the dialog handle back itself.
		if (currentWebView.canGoBack()) {
			currentWebView.goBack();
		} else if (webViewList.size() > 1) {
			closeWindow();
		} else {
			super.onBackPressed();
		}
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public class NPWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// isAdded keeps the spinner from showing once the fragment is detached, and isShowing
			// keeps a second page start from showing it again.
			if (isAdded() && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissProgressDialog();
			// Checks the view that loaded, which may be a popup.
			checkCanGoBack(view, url);
		}

		/**
		 * Shows the back button while the page has history.
		 */
		public void checkCanGoBack(WebView view, String url) {
			if (backButton != null) {
				backButton.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
			}
		}

		/**
		 * Pages stay in the WebView; other schemes go to the app that handles them.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load web addresses itself.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}
			try {
				// Any other scheme goes to whatever app handles it, and returning true stops the
				// WebView from trying to load it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// No app handles the scheme, so the link is logged and dropped.
				NXLog.error("no activity for " + url);
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Hides the spinner so back works again, then shows the error text if the fragment
			// still has an activity.
			dismissProgressDialog();
			Activity activity = getActivity();
			if (activity != null) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
