package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast with a placement: gravity 0 keeps the system's default place.
 */
public class NXToast {

	private final Toast toast;

	private NXToast(Toast toast) {
		this.toast = toast;
	}

	public static NXToast makeText(Context context, String text, int duration, int gravity) {
		Toast toast = Toast.makeText(context, text, duration);
		if (gravity != 0) {
			toast.setGravity(gravity, 0, 0);
		}
		return new NXToast(toast);
	}

	public void show() {
		toast.show();
	}
}
