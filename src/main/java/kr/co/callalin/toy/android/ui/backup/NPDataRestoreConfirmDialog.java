/*
 * A full-screen confirmation dialog that restores data from a migration token, offering cancel and
 * restore buttons under a caller-supplied title and message. Restore logs out a guest account
 * first, then sends a migration request whose success writes the new npsn and token into the saved
 * session as a guest login. The outcome reaches the callback's onSuccess or onFail before the
 * dialog dismisses, while cancel, close and the back key all go through onBackPressed to onCancel.
 * The callback must be set with setCallback before the user acts, as every path calls it without a
 * null check.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.request.NXToyRequestUtil;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyMigrationRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyMigrationResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;
import kr.co.callalin.toy.session.NXToySession;

public class NPDataRestoreConfirmDialog extends NPDialogFragment {
    public static final String TAG = "NXPDataRestoreConfirm";

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MIGRATION_TOKEN = "mgToken";

    private NPDataRestoreConfirmDialogCallback callback;

    public static NPDataRestoreConfirmDialog newInstance(String title, String message, String mgToken) {
        NPDataRestoreConfirmDialog frag = new NPDataRestoreConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MIGRATION_TOKEN, mgToken);
        args.putString(KEY_MESSAGE, message);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.data_backup_restore_message);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView errorText = (TextView) dialog.findViewById(R.id.errorText);
        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        String titleStr = getArguments().getString(KEY_TITLE);
        final String messageStr = getArguments().getString(KEY_MESSAGE);
        final String mgTokenStr = getArguments().getString(KEY_MIGRATION_TOKEN);

        // Title and message are shown as given, with no localized fallback.
        title.setText(titleStr);

        backBtn.setVisibility(View.GONE);

        errorText.setText(messageStr);

        LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.bottomContainer_btn_double);
        final Button cancelBtn = (Button) dialog.findViewById(R.id.doubleBtn_first);
        final Button restoreBtn = (Button) dialog.findViewById(R.id.doubleBtn_second);

        layout.setVisibility(View.VISIBLE);

        cancelBtn.setText(localeManager.getString(R.string.npres_cancel));
        restoreBtn.setText(localeManager.getString(R.string.npres_restore));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A token that NXStringUtil.isNotNull rejects makes restore act like cancel.
                if (NXStringUtil.isNotNull(mgTokenStr)) {
                    dataRestoreByCode(mgTokenStr, new NPListener() {
                        @Override
                        public void onResult(NXToyResult result) {
                            // An errorCode of 0 counts as success and any other code as failure,
                            // including a logout failure passed on by dataRestoreByCode.
                            if (result.errorCode == 0) {
                                callback.onSuccess(result);
                            } else {
                                callback.onFail(result);
                            }

                            // dismiss rather than onBackPressed is used so that a finished restore
                            // does not also fire onCancel.
                            dismiss();
                        }
                    });
                } else {
                    onBackPressed();
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        return dialog;
    }

    @Override
    public void onBackPressed() {

        callback.onCancel();

        super.onBackPressed();

    }

    public void setCallback(NPDataRestoreConfirmDialogCallback callback) {
        this.callback = callback;
    }

    private void dataRestoreByCode(final String mgToken, final NPListener listener) {
        final NPAccount account = NPAccount.getInstance();
        final NXToySessionManager sessionManager = NXToySessionManager.getInstance(getActivity());

        final NXToyMigrationRequest request = (NXToyMigrationRequest) NXToyRequestUtil.create(NXToyRequestType.Migration, sessionManager);
        // The listener is attached before either execAsync call below, so the completion of either
        // path is handled.
        request.setListener(new NXToyRequestListener() {

            @Override
            public void onComplete(NXToyResult result) {
                // Only a successful result is cast to a migration result; failures go to the
                // listener unchanged.
                if (result.errorCode == 0) {
                    NXToyMigrationResult migrationResult = (NXToyMigrationResult) result;
                    NXToySession session = sessionManager.getSession();
                    session.setNpsn(migrationResult.result.npsn);
                    session.setNPToken(migrationResult.result.npToken);
                    session.setType(NPAccount.LOGIN_TYPE_GUEST);
                    // The session is saved before the caller's listener runs, so the listener sees
                    // the new npsn, token and guest type already stored.
                    sessionManager.save();
                }

                if (listener != null) {
                    listener.onResult(result);
                }

            }
        });

        // A current guest login is logged out first, and the migration request only runs if that
        // logout returns errorCode 0.
        if (account.getLoginType() == NPAccount.LOGIN_TYPE_GUEST) {
            account.logout(new NPListener() {
                @Override
                public void onResult(NXToyResult result) {
                    // A failed logout is forwarded to the listener as the final result, and no
                    // migration request is sent.
                    if (result.errorCode != 0) {
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    } else {
                        request.set(mgToken);
                        request.execAsync();
                    }
                }
            });
        } else {
            request.set(mgToken);
            request.execAsync();
        }
    }

    /**
     * onSuccess and onFail follow a restore attempt, and onCancel follows cancel, close or the
     * back key.
     */
    public interface NPDataRestoreConfirmDialogCallback {
        void onSuccess(NXToyResult result);
        void onFail(NXToyResult result);
        void onCancel();
    }
}
