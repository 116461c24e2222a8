/*
 * Shows a term's title and its HTML contents in a full-screen dialog, with a close button that
 * dismisses it. newInstance packs the title, the contents and the dialog theme into the fragment
 * arguments, and onCreateDialog reads them back. Because the values live in the arguments, they
 * are still there when the fragment is recreated.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;

/**
 * Shows one term's title and its contents (HTML) as the terms request returned them.
 */
public class NPTermsViewDialog extends NPDialogFragment {

	public static final String TAG = "NPTermsViewDialog";

	private static final String KEY_TITLE = "title";
	private static final String KEY_CONTENTS = "contents";

	public static NPTermsViewDialog newInstance(String title, String contents) {
		NPTermsViewDialog dialog = new NPTermsViewDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_CONTENTS, contents);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.notice);
		// Stretches the window to the whole screen so the WebView gets the full area instead of
		// wrapping its content.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		((TextView) dialog.findViewById(R.id.tvWebtitle)).setText(getArguments().getString(KEY_TITLE));
		WebView webView = (WebView) dialog.findViewById(R.id.npcommon_webview);
		// With a null base URL the HTML is loaded as it stands, so relative links or images in the
		// contents have nothing to resolve against.
		webView.loadDataWithBaseURL(null, getArguments().getString(KEY_CONTENTS), "text/html", "utf-8", null);

		((Button) dialog.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only closes the dialog; nothing is reported to anyone.
				dismiss();
			}
		});
		return dialog;
	}
}
