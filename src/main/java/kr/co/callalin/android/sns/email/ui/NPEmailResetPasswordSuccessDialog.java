/*
 * Shows the confirmation after a successful password reset, naming the address the reset was sent
 * for. It keeps the email and the session JSON from its arguments only to pass them on. The
 * go-back and close buttons both open the email login dialog in login mode, while back reopens the
 * reset dialog. Each path hands over the same result listener and then dismisses this dialog.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;

/**
 * 비밀번호 재설정에 성공하였을 때 나타나는 팝업.
 */
public class NPEmailResetPasswordSuccessDialog extends NPDialogFragment {

	public static final String TAG = "NPEmailResetPasswordSuccessDialog";

	public static final String KEY_EMAIL_ID 	= "emailId";
	public static final String KEY_SESSION    	= "session";
	
	private NPEmailListener resultListener;
	private String emailId;
	/**
	 * Kept as the raw JSON string and never parsed here; it is passed unchanged to whichever
	 * dialog opens next.
	 */
	private String session;
	
	public static NPEmailResetPasswordSuccessDialog newInstance(String emailId, String session) {
		NPEmailResetPasswordSuccessDialog frag = new NPEmailResetPasswordSuccessDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", R.style.ToyDialogTheme );
		args.putString(KEY_EMAIL_ID, emailId);
		args.putString(KEY_SESSION, session);
		
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.reset_passwd_success);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// As in the reset dialog, the &= keeps only the fullscreen and inset-decor bits that were
		// already set.
		lp.flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		dialog.getWindow().setAttributes(lp);

		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		NPLocalizedStringWrapper stringWrapper = new NPLocalizedStringWrapper(getActivity());
		
		Bundle argBundle = getArguments();
		emailId = argBundle.getString(KEY_EMAIL_ID);
		session = argBundle.getString(KEY_SESSION);
		
		TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.title); // 팝업 타이틀				
		TextView mainMessageTextView = (TextView)dialog.findViewById(R.id.tvMainMessage);
		TextView subMessageTextView = (TextView)dialog.findViewById(R.id.tvMessageArea);
		NXCommmonButton goBackButton = (NXCommmonButton)dialog.findViewById(R.id.btGoBack);
		RelativeLayout backButton	= (RelativeLayout)dialog.findViewById(R.id.backBtn);		//좌측 상단 Back button
		RelativeLayout closeButton	= (RelativeLayout)dialog.findViewById(R.id.closeBtn);		//우측 상단 Close button
		
		dialogTitleTextView.setText(stringWrapper.getString(R.string.np_email_reset_password_title));
		mainMessageTextView.setText(stringWrapper.getString(R.string.np_email_reset_success_msg));
		// The email is inserted into the localized sub-message template with String.format.
		subMessageTextView.setText(String.format(stringWrapper.getString(R.string.np_email_reset_success_sub_msg), emailId));
		goBackButton.setText(stringWrapper.getString(R.string.np_btn_go_back));
		
		
		goBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The go-back and close buttons do the same thing: open the login dialog with the
				// same email and session.
				NPEmailLoginDialog emailLoginDialog = NPEmailLoginDialog.newInstance(NPEmail.CODE_USING_TYPE_LOGIN, emailId,session);
				emailLoginDialog.setResultListener(resultListener);
				emailLoginDialog.show(getActivity().getFragmentManager(), "NPEmailLoginDialog");
				
				dismiss(); // 닫는다.
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NPEmailLoginDialog emailLoginDialog = NPEmailLoginDialog.newInstance(NPEmail.CODE_USING_TYPE_LOGIN, emailId,session);
				emailLoginDialog.setResultListener(resultListener);
				emailLoginDialog.show(getActivity().getFragmentManager(), "NPEmailLoginDialog");
				
				dismiss(); // 닫는다.
				
			}
		});

		return dialog;
	}
	
	@Override 
	public void onBackPressed() {
		// Back returns to the reset dialog with the address filled in again, instead of closing
		// the flow.
		NPEmailResetPasswordDialog resetPasswordDialog = NPEmailResetPasswordDialog.newInstance(emailId,session);
		resetPasswordDialog.setResultListener(resultListener);
		resetPasswordDialog.show(getActivity().getFragmentManager(), "NPEmailResetPasswordSuccessDialog");
		dismiss();
	}
	
	public void setResultListener(NPEmailListener listener) {
		resultListener = listener;
	}
	
}
