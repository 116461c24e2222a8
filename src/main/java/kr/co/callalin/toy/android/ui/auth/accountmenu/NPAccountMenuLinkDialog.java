/*
 * First screen of the account menu, with a title and an add-device button styled with the shared
 * button image. A tap on the button opens the platform-choice screen and dismisses this one
 * without telling the listener, so the same listener carries on. Back and close both report a user
 * cancel.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The account menu's first screen; its add-device button leads to the platform choice.
 */
public class NPAccountMenuLinkDialog extends NPAccountMenuDialogBase {

	private Button addDeviceBtn;

	public NPAccountMenuLinkDialog(Activity activity, NPListener listener) {
		super(activity, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu_link);
		setFrame();
		setTitle(localeManager.getString(R.string.npres_account_menu_title));

		addDeviceBtn = (Button) findViewById(R.id.account_menu_add_device_btn);
		addDeviceBtn.setText(localeManager.getString(R.string.npres_account_menu_add_device_btn));
		if (NXStringUtil.isNotNull(btnTextColor)) {
			addDeviceBtn.setTextColor(Color.parseColor(btnTextColor));
		}
		// setImage keeps the layout's background when no drawable of that name exists.
		setImage(addDeviceBtn, BUTTON_IMG_NAME);
		setOnClickListener();
	}

	@Override
	protected void setOnClickListener() {
		super.setOnClickListener();
		addDeviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops a double tap from opening two platform screens.
				if (isClickable()) {
					new NPAccountMenuSelectPlatformDialog(mActivity, listener).show();
					// onDismiss, not the close path, so no cancel reaches the listener while the
					// menu goes on.
					onDismiss();
				}
			}
		});
	}

	/**
	 * The first screen has nothing to go back to: back closes the menu.
	 */
	@Override
	public void onBackPressed() {
		onCloseBtnClick();
	}
}
