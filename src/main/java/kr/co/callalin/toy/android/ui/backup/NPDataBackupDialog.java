/*
 * A full-screen dialog that shows a migration token split into spaced groups under a title and a
 * localized description. newInstance stores the title, the token and a theme id in the fragment
 * arguments, and onCreateDialog reads them back. The close button and the back key both go through
 * onBackPressed, which reports a cancel result to the listener set by setResultListener before
 * closing.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPDataBackupDialog extends NPDialogFragment {

    public static final String TAG = "NPDataBackupDialog";

    public static final String KEY_TITLE = "title";
    public static final String KEY_MIGRATION_TOKEN = "mgToken";

    private NPListener resultListener;


    /**
     * The theme id is stored in the arguments under "android:theme" along with the title and
     * token.
     */
    public static NPDataBackupDialog newInstance(String title, String mgToken) {
        NPDataBackupDialog frag = new NPDataBackupDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MIGRATION_TOKEN, mgToken);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.data_backup);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView descCode = (TextView) dialog.findViewById(R.id.descCode);
        TextView mgToken = (TextView) dialog.findViewById(R.id.mgToken);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        String titleStr = getArguments().getString(KEY_TITLE);
        String tokenStr = getArguments().getString(KEY_MIGRATION_TOKEN);

        backBtn.setVisibility(View.GONE);

        // Falls back to the localized default title when no title argument was given.
        if (NXStringUtil.isNotNull(titleStr)) {
            title.setText(titleStr);
        } else {
            title.setText(localeManager.getString(R.string.npres_data_backup_title));
        }
        
        descCode.setText(localeManager.getString(R.string.npres_backup_description_code));


        // Groups the token in fours by inserting at 4, 9 and 14, each index counting the spaces
        // already added: "ABCDEFGHIJKLMNOP" becomes "ABCD EFGH IJKL MNOP". The token needs at
        // least 12 characters, or the last insert throws StringIndexOutOfBoundsException.
        StringBuilder builder = new StringBuilder();
        builder.append(tokenStr);
        builder.insert(4, " ");
        builder.insert(9, " "); //4 + 5
        builder.insert(14, " "); //4 + 5 + 5

        mgToken.setText(builder.toString());

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        return dialog;
    }

    /**
     * Without a listener the dialog just closes; with one, it first receives a result whose code
     * is 90104, whose two text fields both hold the localized cancel string and whose request tag
     * is the DataBackup request type code.
     */
    @Override
    public void onBackPressed() {
        if (resultListener != null) {
            String cancel = NXToyLocaleManager.getInstance().getString(R.string.npres_cancel);
            NXToyResult result = new NXToyResult(90104, cancel, cancel);
            result.requestTag = NXToyRequestType.DataBackup.getCode();
            resultListener.onResult(result);
        }
        super.onBackPressed();
    }

    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }


}
