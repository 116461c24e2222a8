package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.nio.charset.StandardCharsets;

import kr.co.callalin.mdev.util.NXStringUtil;

/**
 * A full-screen web dialog showing the "title" argument in its bar. With a "postdata" argument the
 * address is loaded by a POST of that body.
 */
public class NPWebDialogTitleBar extends NPWebDialogFullScreen {

	public static final String KEY_POST_DATA = "postdata";

	public static NPWebDialogTitleBar newInstance(String title, String url) {
		NPWebDialogTitleBar fragment = new NPWebDialogTitleBar();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString("title", title);
		bundle.putString("url", url);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void initContent(Dialog dialog) {
		super.initContent(dialog);
		((TextView) dialog.findViewById(R.id.title)).setText(getArguments().getString("title"));
	}

	@Override
	protected void loadURL(String url) {
		String postData = getArguments().getString(KEY_POST_DATA);
		if (NXStringUtil.isNotNull(postData)) {
			currentWebView.postUrl(url, postData.getBytes(StandardCharsets.UTF_8));
		} else {
			super.loadURL(url);
		}
	}
}
