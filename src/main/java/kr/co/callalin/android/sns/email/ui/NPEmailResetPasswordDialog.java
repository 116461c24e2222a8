/*
 * Shows a full-screen dialog where the user enters an email address and asks for a password reset
 * for it. newInstance puts the address and a JSON session string into the arguments, and onCreate
 * turns that string into a session object used for the request. The button or the keyboard's Done
 * action validates the input; a valid address is sent as an asynchronous reset request behind a
 * loading dialog, and then success replaces this dialog with the success dialog while failure
 * shows a toast. A soft-keyboard detector hides the top area while the keyboard is open. Back and
 * close report cancellation to the result listener, so setResultListener must be called before the
 * dialog is used.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyEmailAccountResetPasswordRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.session.NXToySession;

/**
 * 비밀번호 재설정 팝업.
 */
public class NPEmailResetPasswordDialog extends NPDialogFragment implements TextView.OnEditorActionListener, NXEditText.NPTextChangedListener{

	public static final String TAG = "NPEmailResetPasswordDialog";

	/**
	 * Argument keys read back in onCreate and onCreateDialog; the session travels as a JSON
	 * string, not as an object.
	 */
	public static final String KEY_EMAIL_ID 	= "emailId";
	public static final String KEY_SESSION    	= "session";
	
	
	private NPEmailListener resultListener;
	private NXSoftKeyboardDectectorView softKeyboardDecectorView;	// 사용자 키보드 열림/닫힘 감지
	private NPLocalizedStringWrapper stringWrapper;

	private TextView messageAreaTextView; // 팝업 메세지 공간
	private NXEditText emailInputEditText;				// email 입력 UI   
	private TextView resetPasswordButton;

	/**
	 * Shown while the reset request runs; while it shows, onBackPressed does nothing.
	 */
	private NPLoadingDialog progressDialog;	//로딩 바 
	
	/**
	 * Parsed once in onCreate, passed to the request factory, and serialized back to JSON for the
	 * success dialog.
	 */
	private NXToySession session;
	
	private View topContainer;
	private View midContainer;
	private Handler topLayoutHandler = new Handler();
	/**
	 * The keyboard listeners post these two runnables with a 100 ms delay, and onDestroy removes
	 * both so none runs after the fragment is destroyed.
	 */
	private Runnable topLayoutShowRunnable = new Runnable()
    {
        public void run()
        {
        	topContainer.setVisibility(View.VISIBLE);
        }
    };
    private Runnable topLayoutGoneRunnable = new Runnable()
    {
        public void run()
        {
        	topContainer.setVisibility(View.GONE);
        }
    };
	
	
	/**
	 * Sets only the theme and the two strings; the caller must still call setResultListener,
	 * because the back and close paths call the listener without a null check.
	 */
	public static NPEmailResetPasswordDialog newInstance(String emailId, String session) {
		NPEmailResetPasswordDialog frag = new NPEmailResetPasswordDialog();
		Bundle args = new Bundle();
	    args.putInt("android:theme", R.style.ToyDialogTheme );
	    args.putString(KEY_EMAIL_ID, emailId);
	    args.putString(KEY_SESSION, session);
	    frag.setArguments(args);
	    
		return frag;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Activity activity = getActivity();
	    stringWrapper = new NPLocalizedStringWrapper(activity);
	    softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
	    progressDialog = new NPLoadingDialog(activity);
	    
	    Bundle argBundle = getArguments();
	    // Read in onCreate, so the session exists before onCreateDialog and before any request;
	    // when isNotNull rejects the string, an empty session is used instead.
	    setSession(argBundle.getString(KEY_SESSION));
	    
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.reset_passwd);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The &= keeps the fullscreen and inset-decor bits only if they were already set, and
		// clears every other window flag.
		lp.flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		dialog.getWindow().setAttributes(lp);

		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		Bundle argBundle = getArguments();
		String initialEmailId = argBundle.getString(KEY_EMAIL_ID);
		
		topContainer = dialog.findViewById(R.id.topContainer);
		midContainer = dialog.findViewById(R.id.midContainer);		
		
		TextView dialogTitleTextView = (TextView)dialog.findViewById(R.id.title); // 팝업 타이틀
		messageAreaTextView = (TextView)dialog.findViewById(R.id.tvMessageArea); // 팝업 메세지 공간
		emailInputEditText = (NXEditText)dialog.findViewById(R.id.etEmailInput);				// email 입력 UI   
		resetPasswordButton = (TextView)dialog.findViewById(R.id.btResetPasswd);
		RelativeLayout backButton	= (RelativeLayout)dialog.findViewById(R.id.backBtn);		//좌측 상단 Back button
		RelativeLayout closeButton	= (RelativeLayout)dialog.findViewById(R.id.closeBtn);		//우측 상단 Close button 
		
		dialogTitleTextView.setText(stringWrapper.getString(R.string.np_email_reset_password_title));
		emailInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_email_input_hint));
		emailInputEditText.setTextColorHint(Color.GRAY);
		emailInputEditText.setListener(this);
		emailInputEditText.setEditorActionListener(this);
		emailInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE);
		emailInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailInputEditText.setFocus();
		emailInputEditText.setText(initialEmailId);
		resetPasswordButton.setText(stringWrapper.getString(R.string.np_btn_reset_password));
		
		// The message area starts hidden; only a failed validation in onResetPassword shows it.
		messageAreaTextView.setVisibility(View.GONE);
		
		// 사용자의 소프트 키보드 열림/닫힘으로 인해 레이아웃이 변경되면 호출을 받음
		dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// When the keyboard opens, the top container is hidden 100 ms later; the hidden-keyboard
		// listener below restores it the same way.
		softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {
            @Override
            public void onShowSoftKeyboard() {
            	topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100);
            }
        });
		
		softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {
            @Override
            public void onHiddenSoftKeyboard() {
            	topLayoutHandler.postDelayed(topLayoutShowRunnable, 100);
            }
        });
		
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Activity activity = getActivity();
				// Both the button and the Done key end in onResetPassword.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						onResetPassword();
					}
				});
								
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
				
				Bundle errorBundle = new Bundle();
				
				// The cancel result is also serialized as JSON under "toyresult", so the listener
				// gets it in the bundle as well as the code and text.
				NXToyResult result = new NXToyResult(90201, "user cancel", "user cancel");
				result.requestTag = 4;
				
				errorBundle.putString("toyresult", NXJsonUtil.toJsonString(result));
				
				resultListener.onComplete(result.errorCode, result.errorText, errorBundle);
				
				dismiss();
			}
		});

		return dialog;
	}
	
	@Override 
	public void onBackPressed() {
		// While a request is in progress, back is ignored and nothing is reported; otherwise the
		// listener gets CODE_BACK_CLICK with a null bundle before the dialog closes.
		if (progressDialog.isShowing() == false ) {
			resultListener.onComplete(NPEmail.CODE_BACK_CLICK, "user cancel(onClickBackButton)", null);
			super.onBackPressed();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume and onPause switch the two containers and the keyboard detector on and off
		// together.
		topContainer.setVisibility(View.VISIBLE);
		midContainer.setVisibility(View.VISIBLE);
		softKeyboardDecectorView.setVisibility(View.VISIBLE);	
	}

	@Override
	public void onPause() {
		super.onPause();
		topContainer.setVisibility(View.GONE);
		midContainer.setVisibility(View.GONE);
		softKeyboardDecectorView.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending show and hide runnables are dropped before the handler reference is cleared.
		topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
		topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
		topLayoutHandler = null;
	}
	
	@Override
	// 입력창에서 [DONE]버튼 눌렸을 때 
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is consumed; any other action returns false and is left to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onResetPassword();//비밀번호 재설정을 시도한다.
			return true;
		}

		return false;
	}
	
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Any non-empty text enables the button; clearing the field disables it and hides any
		// earlier warning.
		if (charSequence.length() > 0) {
			resetPasswordButton.setEnabled(true);
		}
		else {
			// 입력창에 입력값이 없을 경우 지정된값을 처리한다.
			messageAreaTextView.setText("");
			messageAreaTextView.setVisibility(View.GONE);
			resetPasswordButton.setEnabled(false);
		}
	}
	
	public void setResultListener(NPEmailListener listener) {
		resultListener = listener;
	}
	
	
	/*
	 * 비밀번호를 재설정한다.
	 */
	private void onResetPassword() {

		final String emailId = emailInputEditText.getText();
	
		// 이메일 길이와 email 패턴을 검사한다.
		boolean checkValidity = false;
		// Length is checked first: a 51-character address is rejected without the pattern check,
		// while 50 characters or fewer go on to isValidEmail.
		if (emailId.length() > 50) {
			checkValidity = false;
		}
		else {
			checkValidity = NXStringUtil.isValidEmail(emailId);
		}  
		
		if (checkValidity){
			messageAreaTextView.setText("");
			messageAreaTextView.setVisibility(View.GONE);
			emailInputEditText.setBackgroundResource(R.drawable.form_nor);
		
			// The loading dialog is shown before the request starts and dismissed in the callback,
			// whether the request succeeds or fails.
			progressDialog.show();
			// The cast relies on the factory returning the email reset request for the
			// EmailAccountResetPassword type.
			NXToyEmailAccountResetPasswordRequest request = (NXToyEmailAccountResetPasswordRequest) NXToyRequestFactory.createRequest(NXToyRequestType.EmailAccountResetPassword,session);
			request.setUserID(emailId);
			request.setListener(new NXToyRequestListener() {
	
				@Override
				public void onComplete(NXToyResult result) {
					
					progressDialog.dismiss();
					
					// Error code 0 means success; any other code leaves this dialog open and shows
					// the server's errorText as a toast.
					if (result.errorCode == 0) {
						moveToSuccessPage(emailId);
					}
					else {
						showToastMessage(result.errorText);
					}
				}
			});
			
			request.execAsync();
			
		}	
		// 이메일 주소에러에 대한 메세지 처리
		else {
			// An invalid address only shows the warning and the failure background; no request is
			// sent.
			messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_reset_check_email_format_warning_msg));
			messageAreaTextView.setVisibility(View.VISIBLE);
			emailInputEditText.setBackgroundResource(R.drawable.form_fail);
			
		}
			
	}
	
	
	/*
	 * resetPasswd_succesDialog를 띄워주면서 현재 창은 dismiss한다.
	 */
	private void moveToSuccessPage(String emailId) {
		
		Gson gson = new Gson();
		// The session is turned back into a JSON string, the same form that newInstance and the
		// success dialog pass around.
		String session = gson.toJson(this.session, NXToySession.class);
		NPEmailResetPasswordSuccessDialog resetPasswordSuccessDialog = NPEmailResetPasswordSuccessDialog.newInstance(emailId,session);
		resetPasswordSuccessDialog.setResultListener(resultListener);
		resetPasswordSuccessDialog.show(getActivity().getFragmentManager(), "NPEmailResetPasswordSuccessDialog");
		
		// This dialog is dismissed only after the success dialog has been shown.
		dismiss();
	}
	
	
	private void showToastMessage(final String message) {
		Activity activity = getActivity();
		// Posts through runOnUiThread so the toast is shown on the UI thread, whichever thread
		// calls this method.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		});

	}
	
	private void setSession(String jsonStr){
		
		if (NXStringUtil.isNotNull(jsonStr)) {
			session = NXJsonUtil.fromObject(jsonStr, NXToySession.class);
		} else {
			session = new NXToySession();
		}
		
	}
	
}
