/*
 * Shows a full-screen dialog in which the user sets a password for a given email address and then
 * submits an email account sign-up request. The email and a JSON session come in through the
 * arguments bundle that newInstance builds. onCreate parses the session, and onCreateDialog binds
 * the views and listeners. Sign-up starts from the button or the keyboard's done action, checks
 * the password length, shows a loading dialog and runs the request asynchronously. The request
 * outcome, a back press and a close tap are each reported through the NPEmailListener, so
 * setResultListener must be called before the dialog can receive input.
 */
package kr.co.callalin.android.sns.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyEmailAccountSignUpRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.request.tools.platforminfo.NXToyPlatformInfo;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.session.NXToySession;

/**
 * Registers itself as both the editor-action listener and the text-change listener of the password
 * field, so the keyboard's done key and each edit are handled by the methods below.
 */
public class NPEmailSignUpDialog extends NPDialogFragment implements TextView.OnEditorActionListener, NXEditText.NPTextChangedListener {

    /**
     * Argument keys: the session is read once in onCreate, while the email is read again each time
     * onCreateDialog or onSignUp needs it.
     */
    public static final String KEY_SESSION = "session";
    public static final String KEY_EMAIL_ID = "emailId";
    public static final String TAG = "NPEmailSignUpDialog";

    private NPLoadingDialog progressDialog;
    private NPEmailListener resultListener;
    private View topContainer;
    private TextView messageAreaTextView;
    private NXCommmonButton signUpButton;
    private NXEditText passwordInputEditText;
    private NXSoftKeyboardDectectorView softKeyboardDecectorView;
    private NXToySession session;
    private NPLocalizedStringWrapper stringWrapper;

    /**
     * Posts the delayed visibility changes of the top container. Its pending callbacks are
     * removed, and the field is set to null, in onDestroy.
     */
    private Handler    topLayoutHandler    = new Handler();
    /**
     * Touches topContainer, which is assigned only in onCreateDialog. Both runnables are posted
     * only from the keyboard callbacks registered there, so they never run before the view exists.
     */
    private Runnable   topLayoutShowRunnable = new Runnable() {
        @Override
        public void run() {
            topContainer.setVisibility( View.VISIBLE );
        }
    };

    private Runnable   topLayoutGoneRunnable = new Runnable() {
        @Override
        public void run() {
            topContainer.setVisibility( View.GONE );
        }
    };

    /**
     * jsonSession may be null or empty, in which case setSession falls back to a new NXToySession.
     * The dialog theme resource is stored in the same bundle under "android:theme".
     */
    public static NPEmailSignUpDialog newInstance(String emailId, String jsonSession){

        NPEmailSignUpDialog dialog = new NPEmailSignUpDialog();

        Bundle arguments = new Bundle();
        arguments.putInt( "android:theme", R.style.ToyDialogTheme );
        arguments.putString(KEY_EMAIL_ID, emailId);
        arguments.putString(KEY_SESSION, jsonSession);
        dialog.setArguments( arguments );

        return dialog;
    }

    public NPEmailSignUpDialog(){
        super();
    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Activity activity = getActivity();
        stringWrapper = new NPLocalizedStringWrapper(activity);
        softKeyboardDecectorView = new NXSoftKeyboardDectectorView(activity);
        progressDialog = new NPLoadingDialog( activity );

        // Runs in onCreate, before onCreateDialog, so the session is in place before any sign-up
        // request can be built.
        setSession(getArguments().getString(KEY_SESSION));
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView( R.layout.npemail_signup );
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();

        // Clears every window flag except FLAG_FULLSCREEN and FLAG_LAYOUT_INSET_DECOR if they were
        // already set, then writes the attributes back so the change takes effect.
        attributes.flags &= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        dialog.getWindow().setAttributes( attributes );
        // Stretches the window to MATCH_PARENT in both directions, which makes the dialog cover
        // the whole screen.
        dialog.getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );

        String email = getArguments().getString(KEY_EMAIL_ID);

        this.topContainer = dialog.findViewById( R.id.topContainer );
        TextView titleLabel = ( TextView ) dialog.findViewById( R.id.title );
        TextView emailLabel = ( TextView ) dialog.findViewById( R.id.tvEmail );
        passwordInputEditText = (NXEditText) dialog.findViewById( R.id.etPasswordInput );
        messageAreaTextView = (TextView) dialog.findViewById( R.id.tvMessageArea );
        signUpButton = ( NXCommmonButton ) dialog.findViewById( R.id.btSignUp );
        TextView termsLabel = ( TextView ) dialog.findViewById( R.id.tvTermsPolicy );

        ImageView emailBackImage = (ImageView) dialog.findViewById(R.id.emailBackBtn);
        RelativeLayout backBtnLayout = (RelativeLayout) dialog.findViewById( R.id.backBtn );
        RelativeLayout closeBtnLayout = (RelativeLayout) dialog.findViewById( R.id.closeBtn );

        titleLabel.setText( stringWrapper.getString( R.string.np_email_sign_up_title ) );
        emailLabel.setText( email );

        passwordInputEditText.setHint( stringWrapper.getString(R.string.np_email_login_create_password_input_hint) );
        passwordInputEditText.setTextColorHint(Color.GRAY );
        passwordInputEditText.setListener(this);
        passwordInputEditText.setEditorActionListener( this );
        // The options combine no-extract-UI with IME_ACTION_DONE, which is the only action id
        // onEditorAction acts on.
        passwordInputEditText.setImeOption(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        passwordInputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInputEditText.setTransformationMethod();
        passwordInputEditText.setFocus();


        signUpButton.setText( stringWrapper.getString( R.string.np_btn_signup ) );
        termsLabel.setText( stringWrapper.getString( R.string.np_login_terms_and_policy ) );

        //	Warning Message hide
        messageAreaTextView.setVisibility(View.GONE);

        // Adds the keyboard detector as a second full-size content view. Its shown and hidden
        // callbacks below hide or reveal the top container.
        dialog.addContentView( softKeyboardDecectorView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT ) );

        softKeyboardDecectorView.setOnShownKeyboard( new NXSoftKeyboardDectectorView.OnShownKeyboardListener() {

            @Override
            public void onShowSoftKeyboard() {
                // Both transitions use the same 100 ms delay. A quick show followed by a hide
                // therefore runs the two runnables in posting order, and the container ends up
                // visible.
                topLayoutHandler.postDelayed( topLayoutGoneRunnable, 100L );
            }
        } );

        softKeyboardDecectorView.setOnHiddenKeyboard( new NXSoftKeyboardDectectorView.OnHiddenKeyboardListener() {

            @Override
            public void onHiddenSoftKeyboard() {
                topLayoutHandler.postDelayed( topLayoutShowRunnable, 100L );
            }
        } );

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUp();
            }
        });

        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTerms();
            }
        });


        emailBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        backBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        closeBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        /*
							userCancel
						 */
                Bundle errorBundle = new Bundle();
                // Builds a cancel result with code 90201 and requestTag 4. It is serialized under
                // the same "toyresult" key that the sign-up path uses, so the listener reads both
                // in the same way.
                NXToyResult toyResult = new NXToyResult( 90201, "user cancel", "user cancel" );
                toyResult.requestTag = 4;
                errorBundle.putString("toyresult", NXJsonUtil.toJsonString(toyResult));
                resultListener.onComplete(toyResult.errorCode, toyResult.errorText, errorBundle);
                dismiss();
            }
        });


        return dialog;
    }


    /**
     * Back is ignored while the loading dialog is showing, so no back-click result is reported
     * while a sign-up request is in flight. Unlike the close button, this path passes a null
     * bundle.
     */
    @Override
    public void onBackPressed() {
        if (!progressDialog.isShowing()) {
            resultListener.onComplete(NPEmail.CODE_BACK_CLICK, "user cancel(onClickBackButton)", null);
            super.onBackPressed();
        }
    }

    /**
     * Removes the pending runnables before dropping the handler, so a delayed visibility change
     * cannot run after the dialog is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        topLayoutHandler.removeCallbacks( topLayoutShowRunnable );
        topLayoutHandler.removeCallbacks( topLayoutGoneRunnable );
        topLayoutHandler = null;
    }


    /**
     * Only the done action starts sign-up and consumes the event. Every other action returns false
     * and keeps its default handling.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ( actionId == EditorInfo.IME_ACTION_DONE ){
            onSignUp();
            return true;
        }
        return false;
    }

    /**
     * Any non-empty text enables the button. Clearing the field hides the warning and disables the
     * button again, but it leaves the field background as it is.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if ( charSequence.length() > 0 ) {
            signUpButton.setEnabled(true);

        }
        else {
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);
            passwordInputEditText.setVisibility(View.VISIBLE);
            signUpButton.setEnabled( false );
        }
    }



    public void setResultListener( NPEmailListener resultListener ) {
        this.resultListener = resultListener;
    }


    /**
     * Passwords of 0 to 5 characters are rejected. For example, "abc12" (5 characters) shows the
     * warning and the fail background, while "abc123" (6 characters) proceeds. The factory is
     * expected to return an NXToyEmailAccountSignUpRequest for the EmailAccountSignUp type and is
     * given the session parsed in onCreate.
     */
    private void onSignUp() {
        String password = passwordInputEditText.getText();
        //            	Validation - 6자리 이상
        if (password.length() <= 5) {
            messageAreaTextView.setText(stringWrapper.getString(R.string.np_email_login_password_length_warning_msg));
            messageAreaTextView.setVisibility(View.VISIBLE);
            passwordInputEditText.setBackgroundResource(R.drawable.form_fail);
        }
        else {
            //          Email Sign Up
            String email = getArguments().getString(KEY_EMAIL_ID);
            messageAreaTextView.setText("");
            messageAreaTextView.setVisibility(View.GONE);
            passwordInputEditText.setBackgroundResource(R.drawable.form_nor);
            progressDialog.show();

            NXToyEmailAccountSignUpRequest request = (NXToyEmailAccountSignUpRequest) NXToyRequestFactory.createRequest(NXToyRequestType.EmailAccountSignUp, session);
            request.set(email, password);
            request.setListener(new NXToyRequestListener() {
                @Override
                public void onComplete( NXToyResult toyResult ) {
                    // Dismisses the loading dialog first, so every outcome leaves it closed.
                    progressDialog.dismiss();
                    Bundle bundle = new Bundle();
                    int errorCode = toyResult.errorCode;
                    String errorText = toyResult.errorText;

                    if (errorCode == 0) {
                        // On success, the current session field is serialized under "toysession"
                        // together with the result, and the dialog closes.
                        bundle.putString("toysession", NXJsonUtil.toJsonString(session));
                        bundle.putString( "toyresult", NXJsonUtil.toJsonString(toyResult) );
                        resultListener.onComplete(errorCode, errorText, bundle);
                        dismiss();
                    }
                    else {
                        /*
                            Conflict 에러 처리는 호출하는 쪽에서 처리하도록 한다.
                         */
                        if( errorCode == 1301 || errorCode == 1202 || errorCode == 1201 ) {
                            bundle.putString( "toyresult", NXJsonUtil.toJsonString(toyResult) );
                            resultListener.onComplete( toyResult.errorCode, toyResult.errorText, bundle );
                            dismiss();
                        }
                        else {
                            // Any other non-zero code only shows a toast. The listener is not
                            // called and the dialog stays open, so the user can edit the password
                            // and try again.
                            showToastMessage( toyResult.errorText );
                        }
                    }
                }
            });

            request.execAsync();
        }
    }

    /**
     * Builds the terms page URL from the page server URL, "/term/" and a code. For example, with
     * no meta-data and the locale JA_JP, the URL ends in "/term/2".
     */
    private void showTerms() {
        Context context = getActivity();
        String termsCode = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The manifest meta-data "NPUILoginEmailSignupTermsCode" overrides the terms code. If
            // it is absent, the app has no meta-data or the package is not found, the locale decides.
            if (applicationInfo.metaData != null) {
                termsCode = applicationInfo.metaData.getString("NPUILoginEmailSignupTermsCode");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // termsCode is still null here when the package lookup throws, because that exception is
        // ignored, and the locale fallback then applies.
        if (NXStringUtil.isNull(termsCode)) {
            if (NXToyPlatformInfo.getDefaultPlatformInfo().getLocale() == NXLocale.LOCALE.JA_JP) {
                termsCode = "2"; // JP Terms
            }
            else {
                termsCode = "3";
            }
        }

        NPEmailWebDialog.newInstance(NXToyRequestType.getPageServerURL() + "/term/" + termsCode).show( getActivity().getFragmentManager(), NPEmailWebDialog.TAG );
    }

    /**
     * Posts the toast to the UI thread, so it works whichever thread delivers the request
     * callback.
     */
    private void showToastMessage( final String message ) {
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Toast.makeText( getActivity(), message, Toast.LENGTH_LONG ).show();
            }
        } );

    }

    /**
     * After this runs, session is never null. Non-empty JSON is deserialized into it, and anything
     * else produces a fresh session.
     */
    private void setSession(String jsonSession){

        if( NXStringUtil.isNotNull( jsonSession ) ) {
            session = NXJsonUtil.fromObject( jsonSession, NXToySession.class );
        } else {
            session = new NXToySession();
        }

    }
}
