/*
 * Shows the code made for linking another device, or the error text when the result's errorCode
 * isn't 0. Back and close both go through onBackPressed, which hands the same result to the
 * listener and then dismisses. The listener therefore hears of the result when the user leaves
 * this screen, not when it opens.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.api.result.NXToyCreateMGTokenForGcidResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Shows the code the other device enters, or the error that kept it from being made. Leaving the
 * screen hands the result to the listener.
 */
public class NPAccountMenuGenerateCodeDialog extends NPAccountMenuDialogBase {

	private final NXToyCreateMGTokenForGcidResult result;

	public NPAccountMenuGenerateCodeDialog(Activity activity, NXToyCreateMGTokenForGcidResult result, NPListener listener) {
		super(activity, listener);
		this.result = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu_generate_code);
		setFrame();
		setTitle(localeManager.getString(R.string.npres_account_menu_add_device_btn));

		TextView descView = (TextView) findViewById(R.id.account_menu_generate_code_desc);
		TextView codeView = (TextView) findViewById(R.id.account_menu_generate_code);
		// errorCode 0 means success, and only then is result.result read to show its code. Any
		// other code shows errorText and hides the code view.
		if (result.errorCode == 0) {
			descView.setText(localeManager.getString(R.string.npres_account_menu_generate_code_desc));
			codeView.setText(result.result.mgToken);
		} else {
			descView.setText(result.errorText);
			codeView.setVisibility(View.GONE);
		}
		// When textColor is set, both texts take it; Color.parseColor throws on a string it can't
		// read.
		if (NXStringUtil.isNotNull(textColor)) {
			descView.setTextColor(Color.parseColor(textColor));
			codeView.setTextColor(Color.parseColor(textColor));
		}
		setOnClickListener();
	}

	@Override
	public void onCloseBtnClick() {
		// Close reports the result, instead of the user cancel the base class sends.
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (listener != null) {
			// The result is reported before dismissing, while the screen is still up.
			listener.onResult(result);
		}
		super.onBackPressed();
	}
}
