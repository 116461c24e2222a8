/*
 * Collects a sixteen-character restore code split over four four-character input boxes and checks
 * it with an asynchronous validation request, with this fragment as the request listener. A valid
 * code opens a confirmation dialog carrying the stored token. Its success or failure, or a local
 * or server rejection, is shown in an NPDataTransferMessageDialog. Only results carrying a result
 * object are forwarded to resultListener with the DataRestore request tag before this dialog
 * closes. A rejected code keeps this dialog open so the user can retry. Closing or backing out
 * reports a cancel result instead.
 */
package kr.co.callalin.toy.android.ui.backup;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.request.NXToyRequestUtil;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.request.NXToyValidateMGTokenRequest;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPDataRestoreDialog extends NPDialogFragment implements NXToyRequestListener {

	public static final String TAG = "NPDataRestoreDialog";
	public static final String KEY_TITLE 		= "title";

	/**
	 * Characters per input box; four boxes give the sixteen characters that onRestore requires.
	 */
	private static final int LENGTH_EDIT_TEXT_LENGTH = 4;
	private static final int LENGTH_MGTOKEN = 16;
	
	private NXToyLocaleManager localeManager;
	private NPListener resultListener;
	/**
	 * Set by onRestore before each validation request and reused by onComplete, so the
	 * confirmation dialog receives exactly the code that was validated.
	 */
	private String mgToken;
	private String title;
	
	public static NPDataRestoreDialog newInstance(String title) {
		NPDataRestoreDialog instance = new NPDataRestoreDialog();	
		Bundle bundle = new Bundle();
		// The theme goes in through the fragment arguments under this key, together with the
		// optional title that onCreateDialog reads back.
		bundle.putInt("android:theme", R.style.ToyDialogTheme);
		bundle.putString(KEY_TITLE, title);
		instance.setArguments(bundle);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localeManager = NXToyLocaleManager.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.data_restore);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView descCode = (TextView) dialog.findViewById(R.id.descCode);
		RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
		RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);
		final Button dataRestoreCodeLoginBtn = (Button) dialog.findViewById(R.id.dataRestoreCodeLoginBtn);

		// Also stored in the field because showMessage and the confirmation dialog reuse it as
		// their own title.
		this.title = getArguments().getString(KEY_TITLE);
		if (NXStringUtil.isNotNull(this.title)) {
			title.setText(this.title);
		} else {
			title.setText(localeManager.getString(R.string.npres_data_restore_title));
		}
		descCode.setText(localeManager.getString(R.string.npres_restore_description_code));
		backBtn.setVisibility(View.GONE);

		// The order of these IDs fixes the list order, which the focus advance and the enter-key
		// handler rely on.
		final int[] viewIDs = {R.id.dataRestoreInputCodeA, R.id.dataRestoreInputCodeB, R.id.dataRestoreInputCodeC, R.id.dataRestoreInputCodeD};
		final List<EditText> mgTokenEditTexts = new ArrayList<EditText>();
		
		// Filters run in array order: input is capped at four characters, upper-cased, then
		// dropped as a whole chunk if it has any non-alphanumeric character, so pasting "AB-1"
		// inserts nothing.
		InputFilter[] filters = new InputFilter[] { 
				new InputFilter.LengthFilter(LENGTH_EDIT_TEXT_LENGTH),
				new InputFilter.AllCaps(),
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
						// A deletion passes an empty source, which fails the "+" pattern and
						// returns "", leaving the deletion unchanged.
						if (!ps.matcher(source).matches()) {
							return "";
						}
						return source;
					}
				}
		};
		
		TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int editTextLen = s.toString().length();
				
				// 4자리 입력이 끝나면 다음 입력칸(마지막 칸은 복구 버튼)으로 포커스 이동
				View focusV = getDialog().getCurrentFocus();
				// The box that just reached four characters is found through the focused view
				// rather than through the Editable, so one watcher can serve all four boxes.
				if (focusV != null) {
					if (focusV.getId() == R.id.dataRestoreInputCodeA && editTextLen == LENGTH_EDIT_TEXT_LENGTH) {
						mgTokenEditTexts.get(1).requestFocus();
					} else if (focusV.getId() == R.id.dataRestoreInputCodeB && editTextLen == LENGTH_EDIT_TEXT_LENGTH) {
						mgTokenEditTexts.get(2).requestFocus();
					} else if (focusV.getId() == R.id.dataRestoreInputCodeC && editTextLen == LENGTH_EDIT_TEXT_LENGTH) {
						mgTokenEditTexts.get(3).requestFocus();
					} else if (focusV.getId() == R.id.dataRestoreInputCodeD && editTextLen == LENGTH_EDIT_TEXT_LENGTH) {
						dataRestoreCodeLoginBtn.requestFocus();
					}
				}
			}
		};
		
		for (int viewID : viewIDs) {
			EditText editText = (EditText)dialog.findViewById(viewID);
			// Asks the keyboard to start in English mode and, with the next line, turns off
			// suggestions so typed text reaches the filters unaltered.
			editText.setPrivateImeOptions("defaultInputmode=english;");
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setSingleLine(true);
			editText.setFilters(filters);
			editText.addTextChangedListener(textWatcher);
			
			mgTokenEditTexts.add(editText);
		}
		
		// 마지막 EditText에 엔터 입력 시 동작 처리
		EditText edit = mgTokenEditTexts.get(3);
		// Only the fourth box submits on enter; the other boxes rely on the automatic focus
		// advance.
		edit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Checking for the key-up action keeps one enter press from submitting twice, once
				// on down and once on up.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						onRestore(mgTokenEditTexts);
					}
				}
				// Returning false lets the framework go on with its default handling of the key.
				return false;
			}
		});
		
		dataRestoreCodeLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRestore(mgTokenEditTexts);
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
		
		// Reports a cancel with code 90105, tagged as a DataRestore result, before the dialog is
		// closed by the superclass.
		if (resultListener != null) {
			String errorText = localeManager.getString(R.string.npres_cancel);
			NXToyResult result = new NXToyResult(90105, errorText, errorText);
			result.requestTag = NXToyRequestType.DataRestore.getCode();
			resultListener.onResult(result);
		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onComplete(final NXToyResult result) {
		
		// 코드 검증 성공
		if (result.errorCode == 0) {
			String message = localeManager.getString(R.string.npres_restore_restore);
			// The confirmation dialog performs the restore with the validated token and reports
			// back through this callback.
			NPDataRestoreConfirmDialog dialog = NPDataRestoreConfirmDialog.newInstance(title, message, mgToken);
			dialog.setCallback(new NPDataRestoreConfirmDialog.NPDataRestoreConfirmDialogCallback() {
				
				@Override
				public void onSuccess(NXToyResult result) {
					// Passing the result makes confirming the message forward it to resultListener
					// and close this dialog.
					showMessage(NPDataTransferMessageDialog.TYPE_UI_TEXT_AND_BUTTON, localeManager.getString(R.string.npres_restore_restore_success), result.errorCode, result);
				}
				
				@Override
				public void onCancel() {
				}
				
				@Override
				public void onFail(NXToyResult result) {
					showMessage(NPDataTransferMessageDialog.TYPE_UI_TEXT_AND_BUTTON, result.errorText, result.errorCode, result);
				}
			});
			dialog.show(getActivity().getFragmentManager(), "NXPDataRestoreConfirm");
		}
		// 코드 검증 실패
		else {
			// The null result means confirming this message only closes it, leaving the code boxes
			// open for another try.
			showMessage(NPDataTransferMessageDialog.TYPE_UI_TEXT_AND_BUTTON, result.errorText, result.errorCode, null);
		}
	}
	
	public void setResultListener(NPListener listener) {
		this.resultListener = listener;
	}
	
	private void onRestore(List<EditText> mgTokenEditTexts) {
		String inputCode = "";
		Iterator<EditText> iter = mgTokenEditTexts.iterator();
		while (iter.hasNext()) {
			inputCode += iter.next().getText().toString();
		}
		// Spaces are removed before the length check, although the filters already block them from
		// typed input; a partly filled set such as 4+4+4+3 characters gives 15 and is rejected
		// locally.
		mgToken = inputCode.replace(" ", "");
		if (mgToken == null || mgToken.length() != LENGTH_MGTOKEN) {
			// Error code 90103 is shown without a result, so no request is sent and the dialog
			// stays open.
			showMessage(NPDataTransferMessageDialog.TYPE_UI_TEXT_AND_BUTTON, localeManager.getString(R.string.npres_restore_fail_code), 90103, null);
		} else {
			// The result comes back later through onComplete on this fragment.
			NXToyValidateMGTokenRequest request	= (NXToyValidateMGTokenRequest) NXToyRequestUtil.create(NXToyRequestType.ValidateMGToken, NXToySessionManager.getInstance(getActivity()));
			request.setListener(this);
			request.set(mgToken);
			request.execAsync();
		}
	}

	/**
	 * Builds the message dialog with this dialog's title and routes its confirmation back here.
	 */
	private void showMessage(int type, String message, final int errorCode, final NXToyResult result) {
		NPDataTransferMessageDialog dialog = NPDataTransferMessageDialog.newInstance(title, type, errorCode, message);
		dialog.setCallback(new NPDataTransferMessageDialog.NPDataTransferMessageDialogCallback() {
			@Override
			public void onConfirm() {
				// Only messages built with a result end the restore flow; the message dialog calls
				// onConfirm on every close path, including close and back.
				if (result != null ) {
					result.requestTag = NXToyRequestType.DataRestore.getCode();
					resultListener.onResult(result);

					dismiss();
				}
			}
		});
		dialog.show(getActivity().getFragmentManager(), NPDataTransferMessageDialog.TAG);
	}
}
