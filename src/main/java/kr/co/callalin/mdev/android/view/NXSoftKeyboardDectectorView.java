package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.view.View;

/**
 * Laid over a dialog's whole content: its height drops when the soft keyboard shows and rises when
 * it hides.
 */
public class NXSoftKeyboardDectectorView extends View {

	public interface OnShownKeyboardListener {
		void onShowSoftKeyboard();
	}

	public interface OnHiddenKeyboardListener {
		void onHiddenSoftKeyboard();
	}

	private OnShownKeyboardListener shownListener;
	private OnHiddenKeyboardListener hiddenListener;

	public NXSoftKeyboardDectectorView(Context context) {
		super(context);
	}

	public void setOnShownKeyboard(OnShownKeyboardListener listener) {
		shownListener = listener;
	}

	public void setOnHiddenKeyboard(OnHiddenKeyboardListener listener) {
		hiddenListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A change of more than an eighth of the screen is the keyboard, not a small resize.
		int threshold = getResources().getDisplayMetrics().heightPixels / 8;
		if (oldh - h > threshold && shownListener != null) {
			shownListener.onShowSoftKeyboard();
		} else if (h - oldh > threshold && oldh > 0 && hiddenListener != null) {
			hiddenListener.onHiddenSoftKeyboard();
		}
	}
}
