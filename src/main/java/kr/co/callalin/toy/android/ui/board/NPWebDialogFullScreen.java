/*
 * Binds the commonweb layout's WebView, container and both buttons for NPWebDialogBase. It also
 * sets the back button, so the base class shows that button while the page has history.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callalin.npaccount.R;

/**
 * A web dialog filling the screen, with close and back buttons (commonweb).
 */
public class NPWebDialogFullScreen extends NPWebDialogBase {

	@Override
	public void initContent(Dialog dialog) {
		dialog.setContentView(R.layout.commonweb);
		currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
		webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
		closeButton = (Button) dialog.findViewById(R.id.btnClose);
		backButton = (Button) dialog.findViewById(R.id.btnBack);
	}
}
