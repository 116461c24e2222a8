/*
 * Shows an event page in a full-screen WebView, loading the URL given to newInstance with x-toy
 * request headers that carry the session, country, language and OS.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Build;
import android.os.Bundle;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.session.NXToySession;

public class NPEventWebDialog extends NPWebDialogFullScreen {

	public static final String TAG = "NPEventWebDialog";

	public static NPEventWebDialog newInstance(String url) {
		NPEventWebDialog fragment = new NPEventWebDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	private Map<String, String> getEventToyExtraHeader() {

		// A new map is built on each load, so npsn, token and code come from whatever session
		// NXToySessionManager holds at that moment. The OS value joins Android_ with
		// Build.VERSION.RELEASE.
		Map<String, String> header = new HashMap<String, String>();

		NPAccount account = NPAccount.getInstance();
		NXToySession session = NXToySessionManager.getInstance(getActivity()).getSession();

		header.put("x-toy-npsn", String.valueOf(session.getNpsn()));
		header.put("x-toy-nptoken", session.getNptoken());
		header.put("x-toy-npacode", session.getNpaCode());
		header.put("x-toy-country", account.getCountry().getCountryCode());
		header.put("x-toy-language", account.getLocale().getLocaleCode());
		header.put("x-toy-os", "Android_" + Build.VERSION.RELEASE);

		return header;
	}

	@Override
	protected void loadURL(String url) {
		currentWebView.loadUrl(url, getEventToyExtraHeader());
	}
}
