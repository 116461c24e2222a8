/*
 * Shows a full-screen dialog whose WebView loads the URL passed to newInstance, sending an
 * "x-toy-locale" header built from the platform locale. The inner client reloads each in-page
 * navigation through loadUrl, so the header goes with every request. It also shows the loading
 * dialog while a page loads and reveals the close and back buttons when the page finishes. A load
 * error hides the WebView and shows either a network toast or an alert whose confirm button
 * dismisses the dialog.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.tools.platforminfo.NXToyPlatformInfo;

public class NPEmailWebDialog extends NPDialogFragment
{
	public static final String TAG = "NPEmailWebDialog";
	public static final String KEY_URL = "url";

	private Button backButton;
	private Button closeButton;
	private NPLoadingDialog progressDialog;
	private WebView webView;
	private WebViewClient webViewClient;
	/**
	 * Once onReceivedError sets this flag, it stays set, so every later onPageFinished leaves the
	 * WebView hidden.
	 */
	private boolean webViewErrorFlag;
	private NPLocalizedStringWrapper stringWrapper;

	public static NPEmailWebDialog newInstance( String url )
	{

		NPEmailWebDialog dialog = new NPEmailWebDialog();

		Bundle arguments = new Bundle();
		arguments.putInt( "android:theme", R.style.ToyDialogTheme );
		arguments.putString( KEY_URL, url );
		dialog.setArguments( arguments );

		return dialog;
	}

	public NPEmailWebDialog()
	{
		super();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		Activity activity = getActivity();
		progressDialog = new NPLoadingDialog( activity );
		stringWrapper = new NPLocalizedStringWrapper(activity);
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Dialog dialog = super.onCreateDialog( savedInstanceState );
		dialog.setContentView( R.layout.commonweb );
		dialog.getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );

		String urlString = getArguments().getString( KEY_URL );

		webView = ( WebView ) dialog.findViewById( R.id.npcommon_webview );
		backButton = ( Button ) dialog.findViewById( R.id.btnBack );
		closeButton = ( Button ) dialog.findViewById( R.id.btnClose );

		// JavaScript is enabled and may open windows. The wide viewport together with overview
		// mode fits the page to the screen width.
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.setWebViewClient( new NXPWebViewClient() );

		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort( true );
		settings.setLoadWithOverviewMode( true );

		backButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v )
			{
				webView.goBack();
			}
		} );

		closeButton.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v )
			{
				NPEmailWebDialog.this.dismiss();
			}
		} );

		// Shown before the first load and dismissed by onPageFinished.
		progressDialog.show();
		webView.loadUrl( urlString, getToyExtraHeader() );

		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a page is loading. Otherwise it walks back through the WebView
		// history and closes the dialog only when no history is left.
		if ( progressDialog == null || !progressDialog.isShowing() ) {
			if ( webView.canGoBack() ) {
				webView.goBack();
			}
			else {
				super.onBackPressed();
			}
		}
	}


	public class NXPWebViewClient extends WebViewClient
	{

		/**
		 * Only ever shows the back button. Hiding it is left to onPageStarted, which runs before
		 * each load.
		 */
		public void checkCanGoBack( WebView view, String url )
		{
			if ( view.canGoBack() && backButton != null ) {
				backButton.setVisibility( View.VISIBLE );
			}
		}

		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			closeButton.setVisibility( View.GONE );

			if ( backButton != null ) {
				backButton.setVisibility( View.GONE );
			}

			// Skips showing the loading dialog once the activity is finishing.
			if ( !getActivity().isFinishing() ) {
				progressDialog.show();
			}
		}

		@Override
		public void onPageFinished( WebView view, String url )
		{

			// The buttons are revealed only when the loading dialog was still up. A finish
			// callback that arrives after the dialog is already dismissed leaves the buttons
			// unchanged.
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
				closeButton.setVisibility( View.VISIBLE );
				checkCanGoBack( view, url );
			}

			if ( !webViewErrorFlag ) {
				view.setVisibility( View.VISIBLE );
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// Returns true after starting the load itself, so the WebView does not also load the
			// same URL without the locale header.
			webView.loadUrl( url, getToyExtraHeader() );
			return true;
		}

		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			super.onReceivedError( view, errorCode, description, failingUrl );
			Log.e( "WebViewERROR", "errorCode " + errorCode + " description " + description + " url " + failingUrl );
			webViewErrorFlag = true;
			view.setVisibility( View.GONE );

			String errorText = getWebViewClientErrorText( errorCode );
			if ( NXStringUtil.isNotNull( errorText ) ) {
				Toast.makeText( getActivity(), errorText, Toast.LENGTH_SHORT ).show();
			}
			else {
				new AlertDialog.Builder( getActivity() ).setTitle( description ).setPositiveButton( stringWrapper.getString( R.string.confirm ),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								NPEmailWebDialog.this.dismiss();
							}
						} ).create().show();
			}

		}

	}

	/**
	 * Maps the connect, host-lookup and unknown errors to the network message. Other codes leave
	 * errorMessageId at 0 and skip the lookup, so stringValue is returned unchanged.
	 */
	protected String getWebViewClientErrorText(int errorCode) {
		int errorMessageId = 0;
		String stringValue = "";

		switch (errorCode) {
			case WebViewClient.ERROR_CONNECT:
			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_UNKNOWN:
				errorMessageId = R.string.npres_check_network;
				break;
			default:
				break;
		}

		if (errorMessageId > 0) {
			stringValue = stringWrapper.getString(errorMessageId);
		}

		return stringValue;
	}

	private Map<String, String> getToyExtraHeader() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		// Replaces underscores with hyphens in the locale code, so "ja_JP" is sent as "ja-JP".
		extraHeaders.put( "x-toy-locale", NXToyPlatformInfo.getDefaultPlatformInfo().getLocale().getLocaleCode().replace( "_", "-" ) );
		return extraHeaders;
	}
}
