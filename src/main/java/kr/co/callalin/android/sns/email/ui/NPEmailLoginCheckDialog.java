/*
 * First screen of the email login. The user types an address; onNext checks its format and sends a
 * CheckEmailAccount request built on the session that was passed in as JSON. The result listener
 * then learns whether the address is registered, together with the address itself. Close and back
 * both report 90201 and dismiss the dialog, while a server error shows a toast and keeps the
 * dialog open for another try. A handler hides the top bar 100 ms after the soft keyboard appears
 * and shows it 100 ms after the keyboard goes. setResultListener has to be called before the
 * dialog is shown, since every outcome goes to that listener.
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

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.email.util.NPLocalizedStringWrapper;
import kr.co.callalin.mdev.android.view.NXCommmonButton;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.mdev.android.view.NXSoftKeyboardDectectorView;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyMapResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.session.NXToySession;

/**
 * Email login step 1: asks the account server whether the address is registered.
 */
public class NPEmailLoginCheckDialog extends NPDialogFragment implements TextView.OnEditorActionListener, NXEditText.NPTextChangedListener {

    /**
     * Arguments key for the session JSON given to newInstance; onCreate parses it back into an
     * object.
     */
    public static final String KEY_SESSION = "session";
    /**
     * Arguments key for the address that prefills the field. Only setEmailId writes it.
     */
    public static final String KEY_EMAIL_ID = "emailId";
    public static final String TAG = "NPEmailLoginCheckDialog";

    public interface NXPEmailLoginCheckListener {
        /**
         * isRegist only means something when code is 0. On cancel it is false and emailId is null.
         */
        void onComplete(int code, String msg, boolean isRegist, String emailId);
    }

    private NPLoadingDialog progressDialog;
    private NXPEmailLoginCheckListener resultListener;
    private View topContainer;
    private TextView messageAreaTextView;
    private NXCommmonButton nextButton;
    private NXEditText emailInputEditText;
    private NXSoftKeyboardDectectorView softKeyboardDecectorView;
    private NXToySession session;
    private NPLocalizedStringWrapper stringWrapper;

    /**
     * Shared by both keyboard callbacks. onDestroy removes its pending posts before the views go
     * away.
     */
    private Handler topLayoutHandler = new Handler();
    private Runnable topLayoutShowRunnable = new Runnable() {
        @Override
        public void run() {
            // topContainer is assigned only in onCreateDialog, and the callbacks that post this
            // runnable are registered there too.
            topContainer.setVisibility(View.VISIBLE);
        }
    };

    private Runnable topLayoutGoneRunnable = new Runnable() {
        @Override
        public void run() {
            topContainer.setVisibility(View.GONE);
        }
    };

    public static NPEmailLoginCheckDialog newInstance(String jsonSession) {
        NPEmailLoginCheckDialog dialog = new NPEmailLoginCheckDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("android:theme", R.style.ToyDialogTheme);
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

        // A null or empty session string falls back to a new NXToySession, so onNext always has a
        // session to build the request on.
        String jsonSession = getArguments().getString(KEY_SESSION);
        if (NXStringUtil.isNotNull(jsonSession)) {
            session = NXJsonUtil.fromObject(jsonSession, NXToySession.class);
        } else {
            session = new NXToySession();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.npemail_login_check);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // The AND keeps only the fullscreen and inset-decor bits of the current flags and clears
        // every other window flag.
        attributes.flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        dialog.getWindow().setAttributes(attributes);
        // Full width and full height, so the dialog covers the whole activity.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        topContainer = dialog.findViewById(R.id.topContainer);
        TextView titleLabel = (TextView) dialog.findViewById(R.id.title);
        emailInputEditText = (NXEditText) dialog.findViewById(R.id.etEmailInput);
        messageAreaTextView = (TextView) dialog.findViewById(R.id.tvMessageArea);
        nextButton = (NXCommmonButton) dialog.findViewById(R.id.btNext);
        RelativeLayout backBtnLayout = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtnLayout = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        titleLabel.setText(stringWrapper.getString(R.string.np_email_login_title));
        emailInputEditText.setHint(stringWrapper.getString(R.string.np_email_login_email_input_hint));
        emailInputEditText.setTextColorHint(Color.GRAY);
        emailInputEditText.setListener(this);
        emailInputEditText.setEditorActionListener(this);
        emailInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        emailInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInputEditText.setFocus();
        // The address entered before going back from sign-in or sign-up.
        emailInputEditText.setText(getArguments().getString(KEY_EMAIL_ID));
        nextButton.setText(stringWrapper.getString(R.string.np_btn_next));

        // Stays hidden until onNext rejects an address.
        messageAreaTextView.setVisibility(View.GONE);

        // Added at full size on top of the layout; the keyboard callbacks it fires are set just
        // below.
        dialog.addContentView(softKeyboardDecectorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        softKeyboardDecectorView.setOnShownKeyboard(new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {
            @Override
            public void onShowSoftKeyboard() {
                // Runs 100 ms later rather than now. Earlier posts are not removed, so a show and
                // a hide posted close together both run, in the order they were posted.
                topLayoutHandler.postDelayed(topLayoutGoneRunnable, 100L);
            }
        });

        softKeyboardDecectorView.setOnHiddenKeyboard(new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {
            @Override
            public void onHiddenSoftKeyboard() {
                topLayoutHandler.postDelayed(topLayoutShowRunnable, 100L);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });

        backBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so this button is ignored during a request just as
                // the system back key is.
                onBackPressed();
            }
        });

        closeBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike back, close cancels even while a request is in flight.
                cancel();
            }
        });

        return dialog;
    }

    /**
     * The first step has nothing to go back to, so back cancels like close.
     */
    @Override
    public void onBackPressed() {
        // Back is ignored while the loading dialog shows, so the reply of the request in flight is
        // what gets reported.
        if (!progressDialog.isShowing()) {
            cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        topLayoutHandler.removeCallbacks(topLayoutShowRunnable);
        topLayoutHandler.removeCallbacks(topLayoutGoneRunnable);
        // Both runnables are removed first, so no pending post runs against the destroyed views.
        topLayoutHandler = null;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard's Done key submits like the next button. Returning false leaves any other
        // action to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onNext();
            return true;
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Any non-empty text enables the button, valid or not, because onNext does the checking.
        // Empty text disables it and clears a leftover warning.
        if (charSequence.length() > 0) {
            nextButton.setEnabled(true);
        } else {
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);
            nextButton.setEnabled(false);
        }
    }

    public void setResultListener(NXPEmailLoginCheckListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Called before show: the field starts with this address.
     */
    public void setEmailId(String emailId) {
        // Writes into the arguments bundle, so newInstance must have run first. onCreateDialog
        // reads this key to fill the field.
        getArguments().putString(KEY_EMAIL_ID, emailId);
    }

    private void cancel() {
        // Cancel reports 90201 with no address, and the listener is called before the dialog is
        // dismissed.
        resultListener.onComplete(90201, "user cancel", false, null);
        dismiss();
    }

    private void onNext() {
        final String email = emailInputEditText.getText();
        // Addresses longer than 50 characters are rejected before the format test. Both failures
        // show the same warning and send nothing.
        if (email.length() > 50 || !NXStringUtil.isValidEmail(email)) {
            messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_reset_check_email_format_warning_msg));
            messageAreaTextView.setVisibility(View.VISIBLE);
            emailInputEditText.setBackgroundResource(R.drawable.form_fail);
            return;
        }
        messageAreaTextView.setText("");
        messageAreaTextView.setVisibility(View.GONE);
        emailInputEditText.setBackgroundResource(R.drawable.form_nor);
        // Shown before the request is sent, so back is ignored until the reply arrives.
        progressDialog.show();

        NXToyRequest request = NXToyRequestFactory.createRequest(NXToyRequestType.CheckEmailAccount, session);
        request.put("email", email);
        request.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(final NXToyResult toyResult) {
                // The reply is handled on the UI thread through the activity, because it dismisses
                // dialogs and shows toasts.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (toyResult.errorCode == 0) {
                            // Only a Boolean TRUE under isRegist counts as registered; a missing
                            // key, null or any other value gives false.
                            boolean isRegist = Boolean.TRUE.equals(((NXToyMapResult) toyResult).result.get("isRegist"));
                            // The typed address goes back with the result, so the caller knows
                            // which address was checked.
                            resultListener.onComplete(0, toyResult.errorText, isRegist, email);
                            dismiss();
                        } else {
                            // On error the dialog stays open with the address still in the field,
                            // so the user can try again.
                            Toast.makeText(getActivity(), toyResult.errorText, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        request.execAsync();
    }
}
