/*
 * Opens the page server's /cc area in a full-screen WebView, entering through the auth endpoint
 * with the current session. onCreate caches the account, session, locale code and country code,
 * and getURL and the JSON helpers read these fields, so they must run after onCreate. After each
 * finished page the WebViewClient injects a JavaScript object that returns device, locale,
 * metadata and email JSON. Loading the report-writing page triggers a storage permission request,
 * and its answer lands in hasFilePermission.
 */
package kr.co.callalin.toy.android.ui.board;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.session.NXToySession;

import org.json.JSONException;
import org.json.JSONObject;

public class NPCSDialog extends NPWebDialogFullScreen {

	public static final String TAG = "NPCSDialog";

	private static final String KEY_META_DATA = "metaData";

	private NPAccount account;
	private NXToySession session;
	private String locale;
	private String country;

	public static NPCSDialog newInstance(String metaData) {

		NPCSDialog fragment = new NPCSDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_META_DATA, metaData);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		account = NPAccount.getInstance();
		session = NXToySessionManager.getInstance(getActivity()).getSession();

		locale = account.getLocale().getLocaleCode();
		country = account.getCountry().getCountryCode();
	}

	@Override
	public void initContent(Dialog dialog) {
		super.initContent(dialog);
	}

	/**
	 * client_id, npsn and np_token are appended as they are, without URL encoding, followed by a
	 * fixed redirect_uri of /cc.
	 */
	@Override
	public String getURL() {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(NXToyRequestType.getPageServerURL()).append("/auth?");
		queryBuilder.append("client_id=").append(NPCommonPrefCtl.getInstance().getServiceClientId());
		queryBuilder.append("&npsn=").append(session.getNpsn());
		queryBuilder.append("&np_token=").append(session.getNptoken());
		queryBuilder.append("&redirect_uri=/cc");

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

				// get data for FAQ list
				String script = "javascript:npaInfo = { getInfoData: function() { return " +  getMetaInfo() + "; },"
						+ "getAcceptLanguage: function() { return " +  getLanguage() + "; },"
						+ "getEmailAddr: function() {return " +  getEmailAddress()  + "; } }";
				// The script defines a global npaInfo object whose three getters return the JSON
				// built by getMetaInfo, getLanguage and getEmailAddress, spliced straight into the
				// script text. It is rebuilt and reloaded after every finished page.
				view.loadUrl(script);
				// The second object, toyClientJS, is defined only on Android releases whose
				// version string starts with 4.; its popImage forwards to window.Android.open.
				if (Build.VERSION.RELEASE.startsWith("4.")) {
					script = "javascript:toyClientJS = { popImage: function(popupId) { return window.Android.open(popupId); } }";
					view.loadUrl(script);
				}

				NXLog.debug("url : " + url);
				// Any page whose URL contains cc/report/write? starts the permission request, so
				// it is asked again on each such load.
				if (url.contains("cc/report/write?")) {
					requestExteralStoragePermission();
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			};

			// Reaching exactly the page server URL plus /cc clears the history and hides the back
			// button. On any other page the button is shown only if the WebView can go back.
			public void checkCanGoBack(WebView view, String url) {
				if (url.equals( NXToyRequestType.getPageServerURL() + "/cc")) {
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

	/**
	 * Builds the object behind npaInfo.getInfoData. If the stored metadata fails to parse as a
	 * JSON object, the exception is printed and the object is returned without gameMetaInfo,
	 * keeping the fields already put.
	 */
	private String getMetaInfo() {

		JSONObject jsonData = new JSONObject();

		String metaData = getArguments().getString(KEY_META_DATA, "");

		try {
			jsonData.put("language", locale);
			jsonData.put("country", country);
			jsonData.put("os", "Android " + Build.VERSION.RELEASE);
			jsonData.put("device", Build.MODEL);
			jsonData.put("sdk", "1.3.38");
			if (NXStringUtil.isNotNull(metaData)) {
				jsonData.put("gameMetaInfo", new JSONObject(metaData));
			} else jsonData.put("gameMetaInfo", new JSONObject());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData.toString();
	}

	private String getEmailAddress() {

		JSONObject emailAddressData = new JSONObject();
		try {
			// 4 : email login
			if (account.getLoginType() == 4) {
				emailAddressData.put("emailAddr", session.getAccountId());
			} else {
				emailAddressData.put("emailAddr", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return emailAddressData.toString();
	}

	private String getLanguage() {
		JSONObject languageData = new JSONObject();
		try {
			languageData.put("language", locale);
			languageData.put("country", country);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return languageData.toString();
	}

	/**
	 * Request external storage permission.
	 */
	private void requestExteralStoragePermission() {
		
		Activity activity = getActivity();
		NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
		String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
		// The runtime request is made only when the manifest declares READ_EXTERNAL_STORAGE;
		// otherwise hasFilePermission is set false at once. When a request is made, the listener
		// sets the flag later, and it is true only if every entry in grantResults is a grant.
		if(permissionManager.isPermissionFromManifest(activity, permissions[0])){
			account.requestPermissions(activity, permissions, 100002, null, new NPRuntimePermissionListener() {
				
				@Override
				public void onResult(int requestCode, String[] permissions, int[] grantResults) {
					if(NXRuntimePermissionManager.isGrantsAllPermission(grantResults)){
						NXLog.debug("Has External Storage");
						hasFilePermission = true;
					}else{
						hasFilePermission = false;
					}
					
				}
			});
			
		}else{
			hasFilePermission = false;
		}
		
	}
	
	@Override
	public void loadURL(String url) {
		currentWebView.loadUrl(url, getToyHeader());
	}
}
