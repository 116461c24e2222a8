package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * One screen of the account menu, with a title, a back and a close button. Each screen replaces
 * the one before; closing reports a cancel to the listener.
 */
public abstract class NPAccountMenuDialogBase extends Dialog {

	public static final String BUTTON_IMG_NAME = "account_menu_btn";

	protected Activity mActivity;
	protected NPListener listener;
	protected NXToyLocaleManager localeManager;
	protected NXToySessionManager sessionManager;
	protected boolean isProcessing;
	/**
	 * "#RRGGBB", or null for the layout's colours.
	 */
	protected String textColor;
	protected String btnTextColor;

	private TextView titleView;
	private View backBtn;
	private View closeBtn;

	public NPAccountMenuDialogBase(Activity activity, NPListener listener) {
		super(activity, R.style.ToyDialogTheme);
		this.mActivity = activity;
		this.listener = listener;
		this.localeManager = NXToyLocaleManager.getInstance();
		this.sessionManager = NXToySessionManager.getInstance(activity);
	}

	protected void setFrame() {
		titleView = (TextView) findViewById(R.id.title);
		backBtn = findViewById(R.id.backBtn);
		closeBtn = findViewById(R.id.closeBtn);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (titleView != null) {
			titleView.setText(title);
		} else {
			super.setTitle(title);
		}
	}

	protected void setImage(Button button, String imageName) {
		int resId = mActivity.getResources().getIdentifier(imageName, "drawable", mActivity.getPackageName());
		if (resId != 0) {
			button.setBackgroundResource(resId);
		}
	}

	protected void setOnClickListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackBtnClick();
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseBtnClick();
			}
		});
	}

	/**
	 * True once: the first tap starts the screen's work and later taps are ignored.
	 */
	protected boolean isClickable() {
		if (isProcessing) {
			return false;
		}
		isProcessing = true;
		return true;
	}

	/**
	 * Closes the screen without telling the listener, when the next screen takes over.
	 */
	public void onDismiss() {
		dismiss();
	}

	public void onBackBtnClick() {
		onBackPressed();
	}

	public void onCloseBtnClick() {
		if (listener != null) {
			listener.onResult(new NXToyResult(NPAccount.CODE_USER_CANCEL, "user cancel", "account menu closed", NXToyRequestType.CreateMGTokenForGcid.getCode()));
		}
		dismiss();
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}
}
