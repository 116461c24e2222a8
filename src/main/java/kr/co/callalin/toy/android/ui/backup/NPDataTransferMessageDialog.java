/*
 * Shows a full-screen message with the given title and text, and for the button type a confirm
 * button. Every way the user leaves it, whether the confirm button, the close button or back, ends
 * in one callback notification, so the caller learns of the close regardless of path. The error
 * code passed in decides only whether confirming dismisses directly or goes through the back-press
 * path.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPDataTransferMessageDialog extends NPDialogFragment {
	public static final String TAG = "NXPDataBackupRestoreMessage";

	public static final String KEY_TITLE 			= "title";
	public static final String KEY_UI_TYPE 			= "uiType";
	public static final String KEY_ERROR_CODE 		= "errorCode";
	public static final String KEY_MESSAGE 			= "message";
	
	/**
	 * Text-only messages show no confirm button and can be left only through the close button or
	 * back.
	 */
	public static final int TYPE_UI_TEXT_ONLY 		= 0;
	public static final int TYPE_UI_TEXT_AND_BUTTON	= 1;
	
	/**
	 * Must be set before the dialog is closed, since every close path calls it.
	 */
	private NPDataTransferMessageDialogCallback callback;
	
	/**
	 * All values go through the fragment arguments, which onCreateDialog reads back.
	 */
	public static NPDataTransferMessageDialog newInstance(String title, int type, int errorCode, String message) {
		NPDataTransferMessageDialog instance = new NPDataTransferMessageDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_TITLE, title);
		bundle.putInt(KEY_UI_TYPE, type);
		bundle.putInt(KEY_ERROR_CODE, errorCode);
		bundle.putString(KEY_MESSAGE, message);
		instance.setArguments(bundle);
		return instance;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.data_backup_restore_message);
		dialog.getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView textView = (TextView) dialog.findViewById(R.id.errorText);
		RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
		
		String titleText = getArguments().getString(KEY_TITLE);
		String message = getArguments().getString(KEY_MESSAGE);
		int type = getArguments().getInt(KEY_UI_TYPE);
		
		title.setText(titleText);
		backBtn.setVisibility(View.GONE);
		
		textView.setText(message);
		if(type == TYPE_UI_TEXT_AND_BUTTON) {
			// Read only for the button type, as the text-only type has no confirm button to act on
			// it.
			final int errorCode = getArguments().getInt(KEY_ERROR_CODE);
			final LinearLayout bottomContainerBtn = (LinearLayout) dialog.findViewById(R.id.bottomContainer_btn_single);
			final Button confirmBtn = (Button) dialog.findViewById(R.id.singleBtn);
			
			bottomContainerBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText(localeManager.getString(R.string.confirm));
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 성공
					if(errorCode == 0){
						// On success the callback runs here and the dialog is dismissed directly,
						// skipping onBackPressed so the callback is not called twice.
						callback.onConfirm();
						dismiss();
					}
					// 메시지 확인
					else {
						// Any nonzero code closes through onBackPressed, which still calls the
						// callback once.
						onBackPressed();
					}					
				}
			});
		}
		
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
				
			}
		});
		
		return dialog;
	}
	
	/**
	 * Notifies the callback first, then lets the superclass close the dialog.
	 */
	@Override
	public void onBackPressed() {
		callback.onConfirm();
		
		super.onBackPressed();
	}
	
	public void setCallback(NPDataTransferMessageDialogCallback callback) {
		this.callback = callback;
	}

	public interface NPDataTransferMessageDialogCallback {
		public void onConfirm();
	}
}
