/*
 * Shows a dialog where the user picks which platform to link another device from. The first button
 * opens a message dialog saying that platform is unsupported. The second asks the server
 * asynchronously for a token and then, on the UI thread, opens a code-generation dialog with the
 * result. Each button path shows the next dialog and then dismisses this one. Pressing back
 * reopens the link dialog unless isProcessing is set.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.request.NXToyRequestUtil;
import kr.co.callalin.toy.api.request.NXToyCreateMGTokenForGcidRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyCreateMGTokenForGcidResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPAccountMenuSelectPlatformDialog extends NPAccountMenuDialogBase {

	private TextView accountMenuSelectOsLinkOtherDeviceDesc;
	private Button accountMenuSelectAndroidLinkOtherDeviceBtn;
	private Button accountMenuSelectiosLinkOtherDeviceBtn;

	public NPAccountMenuSelectPlatformDialog(Activity activity, NPListener listener) {
		super(activity, listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated first: setLayout looks up views with findViewById, and
		// setOnClickListener uses the buttons it finds. Running these steps in any other order
		// leaves the fields null.
		setContentView(R.layout.account_menu_select_os_link_device);
		setFrame();
		setLayout();
		setOnClickListener();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back only reopens the previous dialog when isProcessing is false, so pressing back while
		// work runs just closes this one.
		if(isProcessing == false){
			new NPAccountMenuLinkDialog(mActivity, listener).show();
		}
	}

	@Override
	public void onBackBtnClick() {
		super.onBackBtnClick();
	}

	@Override
	public void onCloseBtnClick() {
		super.onCloseBtnClick();
	}


	/**
	 * Texts come from localeManager. Custom colors are applied only when the base class's color
	 * strings are non-null, and Color.parseColor throws IllegalArgumentException for a string it
	 * cannot parse.
	 */
	private void setLayout(){
		/**set the title*/
		this.setTitle(localeManager.getString(R.string.npres_account_menu_add_device_btn));

		/**find resources*/
		accountMenuSelectOsLinkOtherDeviceDesc = (TextView)findViewById(R.id.account_menu_select_os_link_other_device_desc);
		accountMenuSelectAndroidLinkOtherDeviceBtn = (Button)findViewById(R.id.account_menu_select_android_link_other_device_btn);
		accountMenuSelectiosLinkOtherDeviceBtn = (Button)findViewById(R.id.account_menu_select_ios_link_other_device_btn);

		accountMenuSelectOsLinkOtherDeviceDesc.setText(localeManager.getString(R.string.npres_account_menu_link_other_device_os_select_desc));
		accountMenuSelectAndroidLinkOtherDeviceBtn.setText(localeManager.getString(R.string.npres_account_menu_link_other_device_os_android));
		accountMenuSelectiosLinkOtherDeviceBtn.setText(localeManager.getString(R.string.npres_account_menu_link_other_device_os_ios));

		/** set text color*/
		if(NXStringUtil.isNotNull(textColor)){
			accountMenuSelectOsLinkOtherDeviceDesc.setTextColor(Color.parseColor(textColor));
		}

		if(NXStringUtil.isNotNull(btnTextColor)){
			accountMenuSelectAndroidLinkOtherDeviceBtn.setTextColor(Color.parseColor(btnTextColor));
			accountMenuSelectiosLinkOtherDeviceBtn.setTextColor(Color.parseColor(btnTextColor));
		}

		/**set img*/
		setImage(accountMenuSelectAndroidLinkOtherDeviceBtn, NPAccountMenuDialogBase.BUTTON_IMG_NAME);
		setImage(accountMenuSelectiosLinkOtherDeviceBtn, NPAccountMenuDialogBase.BUTTON_IMG_NAME);
	}

	@Override
	protected void setOnClickListener(){
		super.setOnClickListener();

		accountMenuSelectAndroidLinkOtherDeviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClickable()){
					/**not support android*/
					new NPAccountMenuMessageDialog(mActivity, NPAccountMenuMessageDialog.TYPE_UNSUPPORTED_PLATFORM, localeManager.getString(R.string.npres_account_menu_link_other_device_os_select_fail), listener).show();
					// The message dialog is shown before this one is dismissed, so one dialog
					// stays on screen between them.
					onDismiss();
				}
			}
		});

		accountMenuSelectiosLinkOtherDeviceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isClickable()){
					// No request is guarded here beyond isClickable, so each accepted tap starts
					// its own token request.
					createMGTokenForGcid(new NPListener() {
						@Override
						public void onResult(final NXToyResult result) {
							// The request callback can arrive off the main thread, so showing the
							// next dialog is posted to the UI thread.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The result is cast to the token result type and passed on
									// without checking it.
									new NPAccountMenuGenerateCodeDialog(mActivity, (NXToyCreateMGTokenForGcidResult) result, listener).show();
									onDismiss();
								}
							});
						}
					});
				}
			}
		});
	}

	/**
	 * The parameter shadows the dialog's listener field. Completion goes to this callback only,
	 * while the field is handed on to the next dialog. The request is built by the factory from
	 * the type and sessionManager.
	 */
	private void createMGTokenForGcid(final NPListener listener){
		NXToyCreateMGTokenForGcidRequest request = (NXToyCreateMGTokenForGcidRequest) NXToyRequestUtil.create(NXToyRequestType.CreateMGTokenForGcid, sessionManager);
		request.setListener(new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				listener.onResult(result);
			}
		});
		// execAsync returns at once, and the result arrives later through onComplete.
		request.execAsync();
	}
}
