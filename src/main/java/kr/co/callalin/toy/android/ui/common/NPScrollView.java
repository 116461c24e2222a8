/*
 * Wraps ScrollView with a flag. When the flag is off, both touch hooks report the touch as
 * unhandled, so the view neither scrolls nor takes touches away from its children.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be turned off; while off it ignores touches.
 */
public class NPScrollView extends ScrollView {
	private boolean scrollEnabled = true;

	public NPScrollView(Context context) {
		super(context);
	}

	public NPScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NPScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When scrolling is off, the && skips ScrollView's own handling entirely, so no drag state
		// builds up.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
