/*
 * Second screen of the email login. It shows the address from step 1, takes the password, and
 * sends an EmailAccountLogin or a GetNPSN request, chosen by the usingType argument, on the
 * session that was passed in as JSON. On success the bundle carries the session and the result as
 * JSON under toysession and toyresult. For error codes 1201, 1202, 1203 and 1301 only toyresult is
 * sent, and any other error shows a toast and keeps the dialog open. Back reports
 * NPEmail.CODE_BACK_CLICK, close reports 90201 with a toyresult, and the reset-password link hands
 * the listener and session on to NPEmailResetPasswordDialog.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.NPEmailListener;
import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyEmailAccountLoginRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.session.NXToySession;

/**
 * Email login step 2: the password of a registered address.
 */
public class NPEmailLoginDialog extends NPDialogFragment implements TextView.OnEditorActionListener, NXEditText.NPTextChangedListener {

    /**
     * Arguments key for the session JSON; onCreate turns it back into an NXToySession.
     */
    public static final String KEY_SESSION = "session";
    public static final String KEY_EMAIL_ID = "emailId";
    /**
     * 0: login, 1: getNPSN.
     */
    public static final String KEY_USING_TYPE = "usingType";
    public static final String TAG = "NPEmailLoginDialog";

    private NPLoadingDialog progressDialog;
    private NPEmailListener resultListener;
    private View topContainer;
    private TextView messageAreaTextView;
    private NXCommmonButton signInButton;
    private NXEditText passwordInputEditText;
    private NXSoftKeyboardDectectorView softKeyboardDecectorView;
    private NXToySession session;
    private NPLocalizedStringWrapper stringWrapper;

    private Handler topLayoutHandler = new Handler();
    private Runnable topLayoutShowRunnable = new Runnable() {
        @Override
        public void run() {
            topContainer.setVisibility(View.VISIBLE);
        }
    };

    private Runnable topLayoutGoneRunnable = new Runnable() {
        @Override
        public void run() {
            topContainer.setVisibility(View.GONE);
        }
    };

    public static NPEmailLoginDialog newInstance(int usingType, String emailId, String jsonSession) {
        NPEmailLoginDialog dialog = new NPEmailLoginDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", R.style.ToyDialogTheme);
        // Stored in the arguments together with the address and the session, and read back later
        // by onCreate, onCreateDialog and onSignIn.
        arguments.putInt(KEY_USING_TYPE, usingType);
        arguments.putString(KEY_EMAIL_ID, emailId);
        arguments.putString(KEY_SESSION, jsonSession);
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        stringWrapper = new NPLocalizedStringWrapper(activity);
        softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
        progressDialog = new NPLoadingDialog(activity);

        String jsonSession = getArguments().getString(KEY_SESSION);
        // A null or empty session string falls back to a new NXToySession, so onSignIn always has
        // a session for the request.
        if (NXStringUtil.isNotNull(jsonSession)) {
            session = NXJsonUtil.fromObject(jsonSession, NXToySession.class);
        } else {
            session = new NXToySession();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.npemail_login);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The AND keeps only the fullscreen and inset-decor bits of the current window flags and
        // clears all the others.
        attributes.flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        dialog.getWindow().setAttributes(attributes);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        topContainer = dialog.findViewById(R.id.topContainer);
        TextView titleLabel = (TextView) dialog.findViewById(R.id.title);
        TextView emailLabel = (TextView) dialog.findViewById(R.id.tvEmail);
        passwordInputEditText = (NXEditText) dialog.findViewById(R.id.etPasswordInput);
        messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
        signInButton = (NXCommmonButton) dialog.findViewById(R.id.btSignIn);
        TextView resetPasswordLabel = (TextView) dialog.findViewById(R.id.tvResetPassword);
        ImageView emailBackImage = (ImageView) dialog.findViewById(R.id.emailBackBtn);
        RelativeLayout backBtnLayout = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtnLayout = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        titleLabel.setText(stringWrapper.getString(R.string.np_email_login_title));
        // The address is only shown here. The request takes it from the arguments, not from this
        // label.
        emailLabel.setText(getArguments().getString(KEY_EMAIL_ID));
        passwordInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_password_input_hint));
        passwordInputEditText.setTextColorHint(Color.GRAY);
        passwordInputEditText.setListener(this);
        passwordInputEditText.setEditorActionListener(this);
        passwordInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // The password input type together with the transformation method below keeps the typed
        // characters masked.
        passwordInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInputEditText.setTransformationMethod();
        passwordInputEditText.setFocus();
        signInButton.setText(stringWrapper.getString(R.string.np_btn_signin));
        resetPasswordLabel.setText(stringWrapper.getString(R.string.np_email_login_forgot_password));

        // Stays hidden until onSignIn rejects a password.
        messageAreaTextView.setVisibility(View.GONE);

        dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {
            @Override
            public void onShowSoftKeyboard() {
                // Posted 100 ms later. Pending posts are not cancelled, so quick show and hide
                // events both run in order.
                topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100L);
            }
        });

        softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {
            @Override
            public void onHiddenSoftKeyboard() {
                topLayoutHandler.postDelayed(topLayoutShowRunnable, 100L);
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignIn();
            }
        });

        resetPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset dialog gets the same address, the current session serialised again,
                // and this dialog's listener, so its outcome reaches whoever started the login.
                NPEmailResetPasswordDialog resetPasswordDialog = NPEmailResetPasswordDialog.newInstance(getArguments().getString(KEY_EMAIL_ID), NXJsonUtil.toJsonString(session));
                resetPasswordDialog.setResultListener(resultListener);
                resetPasswordDialog.show(getActivity().getFragmentManager(), NPEmailResetPasswordDialog.TAG);
                // Dismissed without calling the listener, because from here on the reset dialog
                // reports the outcome.
                dismiss();
            }
        });

        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        // The arrow beside the address and the top back button share one listener, and both act
        // like the system back key.
        emailBackImage.setOnClickListener(backClickListener);
        backBtnLayout.setOnClickListener(backClickListener);

        closeBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle errorBundle = new Bundle();
                // A locally built result gives close the same toyresult bundle shape that a server
                // reply has, with code 90201.
                NXToyResult toyResult = new NXToyResult(90201, "user cancel", "user cancel");
                toyResult.requestTag = 4;
                errorBundle.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
                resultListener.onComplete(toyResult.errorCode, toyResult.errorText, errorBundle);
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Ignored while the loading dialog shows. Otherwise the listener hears CODE_BACK_CLICK
        // before super.onBackPressed runs.
        if (!progressDialog.isShowing()) {
            resultListener.onComplete(NPEmail.CODE_BACK_CLICK, "user cancel(onClickBackButton)", null);
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
        topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
        topLayoutHandler = null;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSignIn();
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any non-empty password enables sign-in, and onSignIn checks the length. Empty text
        // disables it and clears an old warning.
        if (charSequence.length() > 0) {
            signInButton.setEnabled(true);
        } else {
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);
            signInButton.setEnabled(false);
        }
    }

    public void setResultListener(NPEmailListener resultListener) {
        this.resultListener = resultListener;
    }

    private void onSignIn() {
        String password = passwordInputEditText.getText();
        // Passwords of five characters or fewer are rejected here: abcde (5) shows the warning,
        // while abcdef (6) goes on to the request.
        if (password.length() <= 5) {
            messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_login_password_length_warning_msg));
            messageAreaTextView.setVisibility(View.VISIBLE);
            passwordInputEditText.setBackgroundResource(R.drawable.form_fail);
            return;
        }
        messageAreaTextView.setText("");
        messageAreaTextView.setVisibility(View.GONE);
        passwordInputEditText.setBackgroundResource(R.drawable.form_nor);
        progressDialog.show();

        // Any usingType other than NPEmail.CODE_USING_TYPE_GET_NPSN sends a login request, and
        // that includes a missing argument, which getInt reads as 0.
        NXToyRequestType type = getArguments().getInt(KEY_USING_TYPE) == NPEmail.CODE_USING_TYPE_GET_NPSN ? NXToyRequestType.GetNPSN : NXToyRequestType.EmailAccountLogin;
        // The cast needs the factory to return an NXToyEmailAccountLoginRequest for both types;
        // any other class throws ClassCastException.
        NXToyEmailAccountLoginRequest request = (NXToyEmailAccountLoginRequest) NXToyRequestFactory.createRequest(type, session);
        // The address comes from the arguments given to newInstance, not from anything on screen.
        request.set(getArguments().getString(KEY_EMAIL_ID), password);
        request.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult toyResult) {
                progressDialog.dismiss();
                Bundle bundle = new Bundle();
                int errorCode = toyResult.errorCode;
                if (errorCode == 0) {
                    // The session the request was built on is serialised only now, after the
                    // request has completed.
                    bundle.putString("toysession", NXJsonUtil.toJsonString(session));
                    bundle.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
                    resultListener.onComplete(errorCode, toyResult.errorText, bundle);
                    dismiss();
                } else if (errorCode == 1301 || errorCode == 1202 || errorCode == 1201 || errorCode == 1203) {
                    bundle.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
                    resultListener.onComplete(errorCode, toyResult.errorText, bundle);
                    dismiss();
                } else {
                    // Any other code leaves the dialog open so the password can be tried again,
                    // and the toast is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), toyResult.errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        request.execAsync();
    }
}
