/*
 * Shows a titled web page whose URL is built once in onCreate from a base URL plus device and
 * question parameters; getURL then returns that cached string.
 */
package kr.co.callalin.toy.android.ui.board;

import android.os.Build;
import android.os.Bundle;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.util.NXStringUtil;

public class NPNCSDialog extends NPWebDialogTitleBar {

	public static final String TAG = "NPNCSDialog";

	private static final String KEY_EXTRA_DATA = "jsonParams";
	private String url;

	public static NPNCSDialog newInstance(String title, String url, String jsonParams) {
		NPNCSDialog fragment = new NPNCSDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString("title", title);
		bundle.putString("url", url);
		bundle.putString(KEY_EXTRA_DATA, jsonParams);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUrl();
	}

	public void initUrl() {
		String extraParams = getArguments().getString(KEY_EXTRA_DATA);

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(getArguments().getString("url", ""));

		// Parameters are added only when the extra JSON is present. For questionInfos ["a b", "c"]
		// the base gains &P1= and the model, &P2=Android+OS and the release, &P3=a+b and &P4=c.
		// Only the question values are URL-encoded.
		if (NXStringUtil.isNotNull(extraParams)) {
			Gson gson = new Gson();

			// The JSON must be an object. questionInfos, if present, is cast to a list of strings,
			// and a missing key skips the loop.
			Map<String, Object> map = gson.fromJson(extraParams, Map.class);
			@SuppressWarnings("unchecked")
			List<String> list = (List<String>)map.get("questionInfos");

			urlBuilder.append("&P1=").append(android.os.Build.MODEL);
			urlBuilder.append("&P2=").append("Android+").append("OS").append(android.os.Build.VERSION.RELEASE);

			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					urlBuilder.append("&").append("P").append(i + 3).append("=");
					try {
						urlBuilder.append(URLEncoder.encode(list.get(i), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}

		url = urlBuilder.toString();
	}

	@Override
	public String getURL() {
		return url;
	}

}
