/*
 * Wraps one single-line EditText in a FrameLayout and forwards the hint, IME, input type, password
 * masking, focus and text calls to it, so callers never reach the inner field. Text changes go to
 * at most one NPTextChangedListener, which setListener replaces.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An input field wrapped in a frame, so that the frame's background marks the field's state and
 * getText gives a String.
 */
public class NXEditText extends FrameLayout {

	/**
	 * Receives the same arguments as TextWatcher.onTextChanged.
	 */
	public interface NPTextChangedListener {
		void onTextChanged(CharSequence charSequence, int start, int before, int count);
	}

	/**
	 * The wrapped field, made once in the two-argument constructor.
	 */
	private final EditText editText;
	private NPTextChangedListener listener;

	public NXEditText(Context context) {
		// Chains to the two-argument constructor so the inner field is built in one place.
		this(context, null);
	}

	public NXEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new EditText(context);
		editText.setSingleLine(true);
		// The field fills the frame's width and wraps its own height.
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Changes made while no listener is set are dropped; one set later only sees later
				// changes.
				if (listener != null) {
					listener.onTextChanged(s, start, before, count);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setTextColorHint(int color) {
		editText.setHintTextColor(color);
	}

	public void setListener(NPTextChangedListener listener) {
		this.listener = listener;
	}

	public void setEditorActionListener(TextView.OnEditorActionListener listener) {
		editText.setOnEditorActionListener(listener);
	}

	public void setImeOption(int imeOptions) {
		editText.setImeOptions(imeOptions);
	}

	public void setInputType(int inputType) {
		editText.setInputType(inputType);
	}

	/**
	 * Only turns password masking on; there is no call here that turns it off.
	 */
	public void setTransformationMethod() {
		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}

	public void setFocus() {
		editText.requestFocus();
	}

	public String getText() {
		return editText.getText().toString();
	}

	public void setText(String text) {
		// Null becomes "", so getText returns an empty string rather than "null".
		editText.setText(text == null ? "" : text);
	}
}
