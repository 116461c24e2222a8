package kr.co.callalin.mdev.android.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Base of the SDK's dialogs: the theme comes from the "android:theme" argument and the back key
 * goes to onBackPressed().
 */
public class NPDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// STYLE_NORMAL: a no-title style would make DialogFragment request the feature after the
		// subclass has set its content, which throws; onCreateDialog requests it first instead.
		setStyle(STYLE_NORMAL, args == null ? 0 : args.getInt("android:theme"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				NPDialogFragment.this.onBackPressed();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void onBackPressed() {
		dismiss();
	}

	public View findViewById(int id) {
		return getDialog().findViewById(id);
	}
}
