/*
 * Builds a TextView padded by 16dp on every side, the dp converted to pixels for the screen's
 * density.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

public class NXUIUtil {

	/**
	 * A padded text view for an alert's body.
	 */
	public static TextView makeTextView(Context context, String text, int gravity) {
		TextView textView = new TextView(context);
		// E.g. at density 2.0, 16dp becomes 32 pixels.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		textView.setPadding(padding, padding, padding, padding);
		textView.setGravity(gravity);
		textView.setText(text);
		return textView;
	}
}
