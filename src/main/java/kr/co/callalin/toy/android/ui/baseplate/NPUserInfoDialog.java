/*
 * Shows a full-screen dialog describing the kind of account the user is signed in with.
 * newInstance packs a title and a numeric login type into the fragment arguments. onCreateDialog
 * reads them back and picks a title, an account icon and a localized message, taking the text
 * through NXToyLocaleManager. The back button is hidden and the close button only dismisses the
 * dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPUserInfoDialog extends NPDialogFragment {

	public static final String TAG = "NPUserInfoDialog";
	public static final String KEY_TITLE = "title";
	public static final String KEY_LOGIN_TYPE = "loginType";

	/**
	 * The theme id goes under the "android:theme" key next to the title and login type.
	 * onCreateDialog reads the last two back with defaults of an empty string and 0.
	 */
	public static NPUserInfoDialog newInstance(String title, int type){
		NPUserInfoDialog fragment = new NPUserInfoDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_TITLE, title);
		bundle.putInt(KEY_LOGIN_TYPE, type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		dialog.setContentView(R.layout.user_info);
		// Stretches the window to fill the screen both ways after the layout is set on the dialog
		// that the parent class built.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		TextView loginText = (TextView) dialog.findViewById(R.id.login_text);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		ImageView iconView = (ImageView) dialog.findViewById(R.id.login_type_icon);
		RelativeLayout backButton = (RelativeLayout)dialog.findViewById(R.id.backBtn);
		RelativeLayout closeBtn =(RelativeLayout) dialog.findViewById(R.id.closeBtn);
		
		int loginType = getArguments().getInt(KEY_LOGIN_TYPE, 0);
		String titleString = getArguments().getString(KEY_TITLE, "");
		
		backButton.setVisibility(View.GONE);
		// A title that fails NXStringUtil.isNotNull falls back to the literal text Setting, which
		// is not taken from the localized resources.
		if (NXStringUtil.isNotNull(titleString)) {
			title.setText(titleString);
		} else {
			title.setText("Setting");
		}

		String loginMessage = "";
		int accountIconId = 0;

		// Each known login type sets both an icon drawable and a message, and paired cases such as
		// 1 with 8 and 3 with 104 share one result. Any other type, including the default 0,
		// leaves the icon id at 0 and the message empty.
		switch (loginType) {
			case 1:			//	1	:	nexon
			case 8:			//	8 : 넥슨닷컴.
				accountIconId = R.drawable.btn_account_nexon;
				// Most cases pass an empty string as the only format argument to the localized
				// text; the guest case below uses its text without formatting.
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_nxcom), "");

				break;
			case 5:		//	5	:	daum
				accountIconId = R.drawable.btn_account_daum;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_daum), "");
				break;
			case 3: // 3 : 네이버 타입.
			case 104: // 레거시 네이버, 하지만 혼동을 막기위해 네이버로 표시.
				accountIconId = R.drawable.btn_account_naver;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_naver), "");
				break;
			case 4:		//	4	:	email
				accountIconId = R.drawable.btn_account_email;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_email), "");
				break;
			case 101:			//	101	:	facebook
				accountIconId = R.drawable.btn_account_facebook;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_facebook), "");
				break;
			case 102:			//	102	:	twitter
				accountIconId = R.drawable.btn_account_twitter;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_twitter), "");
				break;
			case 103:			//	103	:	google
				accountIconId = R.drawable.btn_account_google;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_google), "");
				break;
			case 9999:			//	9999:	guest
				loginMessage = localeManager.getString(R.string.nplogin_login_text_msg_guest);
				accountIconId = R.drawable.btn_account_guest;
				break;
			case 9998:		//	9998:	game center
				accountIconId = R.drawable.btn_account_playgame_white;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_gamecenter), "");
				break;
			case 106: // 106 : lego id
				accountIconId = R.drawable.btn_account_legoid;
				loginMessage = String.format(localeManager.getString(R.string.nplogin_login_text_msg_lego), "");
				break;
			default:
				break;
		}
		// All square brackets are stripped from whichever message was chosen, so a resource text
		// such as [abc] is shown as abc.
		loginMessage = loginMessage.replace("[", "");
		loginMessage = loginMessage.replace("]", "");
		iconView.setImageResource(accountIconId);
		loginText.setText(loginMessage);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		return dialog;
	}
}
