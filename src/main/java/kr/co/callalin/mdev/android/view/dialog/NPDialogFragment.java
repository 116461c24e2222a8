package kr.co.callalin.mdev.android.view.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the SDK's dialogs: the theme comes from the "android:theme" argument and the back key
 * goes to onBackPressed().
 */
public class NPDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		setStyle(STYLE_NORMAL, args == null ? 0 : args.getInt("android:theme"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				NPDialogFragment.this.onBackPressed();
			}
		};
	}

	public void onBackPressed() {
		dismiss();
	}

	public View findViewById(int id) {
		return getDialog().findViewById(id);
	}
}
