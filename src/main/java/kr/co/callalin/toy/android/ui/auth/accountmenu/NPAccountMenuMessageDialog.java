/*
 * Shows one message as an account-menu screen, and its type decides what back does. For
 * TYPE_UNSUPPORTED_PLATFORM, back dismisses the screen and reopens the platform choice. For any
 * other type, back only dismisses. Close still reports a user cancel through the base class.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Shows a message in the account menu. Back from the unsupported-platform message returns to the
 * platform choice.
 */
public class NPAccountMenuMessageDialog extends NPAccountMenuDialogBase {

	public static final int TYPE_UNSUPPORTED_PLATFORM = 3;

	private final int type;
	private final String message;

	public NPAccountMenuMessageDialog(Activity activity, int type, String message, NPListener listener) {
		super(activity, listener);
		this.type = type;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_menu_message);
		setFrame();
		setTitle(localeManager.getString(R.string.npres_account_menu_add_device_btn));

		TextView messageView = (TextView) findViewById(R.id.account_menu_message);
		messageView.setText(message);
		if (NXStringUtil.isNotNull(textColor)) {
			messageView.setTextColor(Color.parseColor(textColor));
		}
		setOnClickListener();
	}

	@Override
	public void onBackPressed() {
		// This screen is dismissed before the platform choice is shown, so only one menu screen
		// remains.
		super.onBackPressed();
		if (type == TYPE_UNSUPPORTED_PLATFORM) {
			new NPAccountMenuSelectPlatformDialog(mActivity, listener).show();
		}
	}
}
