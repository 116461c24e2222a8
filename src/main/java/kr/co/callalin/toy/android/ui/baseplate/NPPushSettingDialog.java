/*
 * Shows a full-screen settings dialog with two rows, one that turns push consent on and off and
 * one that turns phone-number collection consent on and off. onCreateDialog shows a loading
 * indicator, reflects the stored push consent, and starts setPhoneNumberCollectionStatus. That
 * call chain checks the policy list, asks for the phone-state permission, then reads the current
 * collection status through validatePolicy. Each path ends in dismissLoadingDialog, which reveals
 * the push row and, only after a successful status read, the phone row. Taps on either check image
 * go to server calls whose listeners update the image, show a result alert and forward the result
 * to resultListener once the alert is confirmed. Most callbacks post their UI work through
 * runOnUiThread.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXDateUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.api.result.model.NXToyPolicy;
import kr.co.callalin.toy.listener.NPListener;

public class NPPushSettingDialog extends NPDialogFragment {
    public static final String TAG = "NPPushSettingDialog";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PUSH_TITLE = "pushTitle";
    public static final String KEY_SMS_TITLE = "smsTitle";

    /**
     * Images for the checked and unchecked states, applied to both rows by changeImageView.
     */
    public static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
    public static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;
    /**
     * Result codes of validatePolicy. CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER is also the policy
     * code that is looked up in the terms list and sent to validatePolicy.
     */
    public static final int CODE_POLICY_NONE_TARGET_USER = 2501;
    public static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;
    /**
     * Values sent as the "method" parameter of validatePolicy: get reads the status, put agrees
     * and delete withdraws.
     */
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
    public static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";
    /**
     * Format of the 14-digit timestamps that are parsed to long and compared numerically. The
     * fields run from year down to second, so a larger number is always a later time.
     */
    public static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";
    /**
     * Hour amount passed to NXDateUtil.changeHour to build the stored phone-number save time.
     */
    public static final int DATE_HOUR_OF_DAY = 24;
    /**
     * Hour amount passed to changeHour on the server's createdAt before it is shown to Korean
     * users.
     */
    public static final int UTC_KOREA = 9;

    private ImageView setPushImageView;
    private ImageView setSmsImageView;
    private LinearLayout pushLinearLayout;
    private LinearLayout smsLinearLayout;
    /**
     * Current phone-collection consent as this dialog knows it. A "get" result sets it:
     * CODE_POLICY_NONE_TARGET_USER gives true and CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER gives
     * false. Each successful put or delete then flips it without asking the server again.
     */
    private boolean isCheckedSmsPolicy;
    private NXToyLocaleManager localeManager;
    private NPCommonPrefCtl commonPrefCtl;
    private NPAccount account;
    /**
     * Created in onCreate, shown in onCreateDialog and hidden only by dismissLoadingDialog.
     */
    private NPLoadingDialog progressDialog;
    /**
     * Receives the raw server result after a successful change, once the user confirms the result
     * alert. It stays null unless setResultListener is called.
     */
    private NPListener resultListener;

    /**
     * Puts the titles into the fragment arguments so onCreateDialog can read them again whenever
     * the dialog is built. An empty or null title falls back to a localized default string.
     */
    public static NPPushSettingDialog newInstance(String title, String pushTitle, String smsTitle) {
        NPPushSettingDialog dialog = new NPPushSettingDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_PUSH_TITLE, pushTitle);
        args.putString(KEY_SMS_TITLE, smsTitle);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because onCreate runs before onCreateDialog, which shows it right away.
        progressDialog = new NPLoadingDialog(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        account = NPAccount.getInstance(getActivity());
        localeManager = NXToyLocaleManager.getInstance();
        commonPrefCtl = NPCommonPrefCtl.getInstance();
        dialog.setContentView(R.layout.push_sms_setting);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Stays visible until the status check chain reaches dismissLoadingDialog. Until then both
        // rows keep whatever visibility the layout gives them.
        progressDialog.show();

        setPushImageView = (ImageView) dialog.findViewById(R.id.push_set_on_off);
        setSmsImageView = (ImageView) dialog.findViewById(R.id.phone_set_on_off);
        pushLinearLayout = (LinearLayout) dialog.findViewById(R.id.pushset_layout);
        smsLinearLayout = (LinearLayout) dialog.findViewById(R.id.phoneset_layout);
        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        TextView pushText = (TextView) dialog.findViewById(R.id.push_set_text);
        TextView smsText = (TextView) dialog.findViewById(R.id.phone_set_text);
        RelativeLayout backBtn = (RelativeLayout) dialog.findViewById(R.id.backBtn);
        RelativeLayout closeBtn = (RelativeLayout) dialog.findViewById(R.id.closeBtn);

        String title = getArguments().getString(KEY_TITLE, "");
        String pushTitle = getArguments().getString(KEY_PUSH_TITLE, "");
        String smsTitle = getArguments().getString(KEY_SMS_TITLE, "");
        backBtn.setVisibility(View.GONE);

        if(NXStringUtil.isNotNull(title)) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }

        if(NXStringUtil.isNotNull(pushTitle)) {
            pushText.setText(pushTitle);
        } else {
            pushText.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
        }

        if(NXStringUtil.isNotNull(smsTitle)) {
            smsText.setText(smsTitle);
        } else {
            smsText.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
        }

        // Only the checked state is set here. Any other stored value leaves the layout's own image
        // in place.
        if (commonPrefCtl.getPushAgree() == 1) {
            setPushImageView.setImageResource(R.drawable.check_t);
        }

        setPushImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeated taps while the request is in flight. adPushAgreementListener
                // re-enables the image on both success and failure.
                setPushImageView.setEnabled(false);
                int pushAgree = commonPrefCtl.getPushAgree();

                NXLog.debug("agree status(push) : " + pushAgree);

                // Toggles the stored state: 0 requests agreement (1), and any other stored value
                // requests withdrawal (0).
                if (pushAgree == 0) {
                    account.setPushAgreement(1, adPushAgreementListener);
                } else {
                    account.setPushAgreement(0, adPushAgreementListener);
                }
            }
        });

        setSmsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both times are 14-digit yyyyMMddHHmmss values. Comparing them as longs therefore
                // compares them in time order.
                String currentTimeFormat = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A);
                Long saveTime = Long.valueOf(commonPrefCtl.getPhoneNumberSaveTime());
                Long currentTime = Long.valueOf(currentTimeFormat);

                // While the stored save time is still later than now, no request is sent. An alert
                // only repeats the current on or off state.
                if (saveTime > currentTime) {
                    if (isCheckedSmsPolicy) {
                        showAlertDialog(localeManager.getString(R.string.npres_phone_collect_on_working), null);
                    } else {
                        showAlertDialog(localeManager.getString(R.string.npres_phone_collect_off_working), null);
                    }
                } else {
                    // Withdrawal sends "delete" at once. Agreement first goes through the consent
                    // dialog and the permission request, and only then sends "put".
                    if (isCheckedSmsPolicy) {
                        setCheckedSmsPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_DELETE);
                    } else {
                        showConsignmentOfPersonalInfo(getActivity());
                    }
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs asynchronously. The dialog is returned while the loading indicator is still
        // showing.
        setPhoneNumberCollectionStatus();

        return dialog;
    }

    /**
     * 개인정보 수집 동의 필요 여부 확인
     */
    private void setPhoneNumberCollectionStatus() {
        // Only global accounts whose locale country is Korea query the policies. All others see
        // just the push row.
        if (account.isGlobal() && localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
            account.getPolicy("terms", new NPListener() {
                @Override
                public void onResult(NXToyResult nxToyResult) {
                    // A null or empty policy list leaves isExist false, so the phone row stays
                    // hidden.
                    List<NXToyPolicy> policyList = ((NXToyPolicyResult) nxToyResult).result.policy;

                    boolean isExist = false;
                    if (policyList != null && policyList.size() != 0) {
                        for (NXToyPolicy item : policyList) {
                            if (item.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
                                isExist = true;

                                break;
                            }
                        }
                    }

                    if (isExist) {
                        // The permission request shows dialogs, so it runs on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setSMSOption();
                            }
                        });
                    } else {
                        dismissLoadingDialog(false);
                    }
                }
            });
        } else {
            dismissLoadingDialog(false);
        }
    }

    /**
     * 휴대폰 인증(권한 확인) 단계
     */
    private void setSMSOption() {
        // Requests READ_PHONE_STATE so the device phone number can be read. A grant with a
        // non-empty number goes on to setSMSCheckBoxStatus. Any other outcome ends loading with
        // only the push row visible. After a denial, that happens once the user clicks the
        // permission alert.
        final Activity activity = getActivity();

        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        final NXRuntimePermissionManager runtimePermissionManager = NXRuntimePermissionManager.getInstance();
        runtimePermissionManager.requestPermissions(activity, permissions, 100001, String.format(localeManager.getString(R.string.npres_runtime_sms_permission_message_before), localeManager.getString(R.string.npres_runtime_permission_group_phone)), new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);

                    if (phoneNumber == null || phoneNumber.equals("")) {
                        dismissLoadingDialog(false);
                    } else {
                        setSMSCheckBoxStatus();
                    }
                } else {
                    runtimePermissionManager.showPermissionAlert(activity, localeManager.getString(R.string.npres_runtime_permission_message_after), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dismissLoadingDialog(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks the server, by phone number and method "get", whether collection consent is recorded.
     * The answer sets isCheckedSmsPolicy and the phone image, and reveals the phone row.
     */
    private void setSMSCheckBoxStatus() {
        final Activity activity = getActivity();
        HashMap<String, Object> params = new HashMap<>();

        params.put("phone", NXTelephonyUtil.getPhoneNumber(activity));
        params.put("method", CODE_VALIDATE_POLICY_DATA_METHOD_GET);

        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params, new NPListener() {
            @Override
            public void onResult(NXToyResult nxToyResult) {
                NXLog.debug("get collection phone number Policy result : " + nxToyResult.toString());

                NXToyValidatePolicyResult validatePolicyResult = (NXToyValidatePolicyResult) nxToyResult;

                if (validatePolicyResult.errorCode == 0) {
                    // Codes other than the two handled here leave isCheckedSmsPolicy unchanged,
                    // which is false on a fresh instance, but the row is still shown.
                    switch (validatePolicyResult.result.code) {
                        case CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER:
                            isCheckedSmsPolicy = false;

                            break;

                        case CODE_POLICY_NONE_TARGET_USER:
                            isCheckedSmsPolicy = true;

                            break;
                    }

                    changeImageView(setSmsImageView.getId(), isCheckedSmsPolicy);
                    dismissLoadingDialog(true);
                } else {
                    // On a server error a toast is shown and the phone row stays hidden.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, localeManager.getString(R.string.npres_push_sms_error), Toast.LENGTH_SHORT).show();
                        }
                    });
                    dismissLoadingDialog(false);
                }
            }
        });
    }

    /**
     * 푸시 동의 상태변경
     */
    private NPListener adPushAgreementListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult result) {
            NXLog.debug("agree push result : " + result.toString());

            final Activity activity = getActivity();
            final int errorCode = result.errorCode;

            if (errorCode == 0) {
                String statusText = "";
                String createdAt = "";

                if (result.requestTag == NXToyRequestType.OnPush.getCode()) {
                    statusText = localeManager.getString(R.string.npres_push_receive_on);
                    createdAt = ((NXToyOnPushResult)result).result.createdAt;

                    changeImageView(setPushImageView.getId(), true);
                } else if (result.requestTag == NXToyRequestType.OffPush.getCode()) {
                    statusText = localeManager.getString(R.string.npres_push_receive_off);
                    createdAt = ((NXToyOffPushResult)result).result.createdAt;

                    changeImageView(setPushImageView.getId(), false);
                }
                // errorCode is 0 in this branch, so the text is built from the service title, the
                // date and the status.
                final String resultMsg = getAdPushAgreementResultText(errorCode, statusText, createdAt);

                showAlertDialog(resultMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (resultListener != null) {
                            resultListener.onResult(result);
                        }
                    }
                });
            } else {
                // On failure the image is left as it was and only the server's errorText is shown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Runs after both branches, so the push image becomes tappable again whatever the
            // outcome.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPushImageView.setEnabled(true);
                }
            });
        }
    };

    /**
     * 전화번호 수집 정책 상태 변경 결과
     */
    private NPListener setCollectionPhoneNumberListener = new NPListener() {
        @Override
        public void onResult(final NXToyResult nxToyResult) {
            NXLog.debug("validate policy result : " + nxToyResult.toString());

            if (nxToyResult.errorCode == 0) {
                // The current yyyyMMddHHmmss time passed through changeHour with DATE_HOUR_OF_DAY
                // and parsed to long. The phone tap handler compares against this value.
                long saveTime = Long.valueOf(NXDateUtil.changeHour(NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A), DATE_FORMAT_TYPE_A, DATE_HOUR_OF_DAY));
                String resultText;

                if (isCheckedSmsPolicy) {
                    isCheckedSmsPolicy = false;

                    resultText = localeManager.getString(R.string.npres_phone_collect_off_success);
                } else {
                    isCheckedSmsPolicy = true;

                    resultText = localeManager.getString(R.string.npres_phone_collect_on_success);
                }
                changeImageView(setSmsImageView.getId(), isCheckedSmsPolicy);
                // Stored before the alert is shown, so the phone tap handler blocks further
                // changes from then until the current time passes this value.
                commonPrefCtl.setPhoneNumberSaveTime(saveTime);

                showAlertDialog(resultText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (resultListener != null) {
                            resultListener.onResult(nxToyResult);
                        }
                    }
                });
            } else {
                // On failure isCheckedSmsPolicy, the image and the stored save time are all left
                // unchanged.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), nxToyResult.errorText, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Set it before the user changes a setting. The listener is read when the result alert is
     * confirmed.
     */
    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Asks for consent before phone-collection agreement is sent. Only the agree button continues,
     * to setConsignmentOfPersonalInfoStatus. Disagreeing or cancelling leaves the state and the
     * image as they are.
     */
    private void showConsignmentOfPersonalInfo(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(localeManager.getString(R.string.npres_phone_consignment_on_off_msg))
                    .setCancelable(true)
                    .setPositiveButton(localeManager.getString(R.string.npres_phone_consignment_agree_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setConsignmentOfPersonalInfoStatus();
                        }
                    })
                    .setNegativeButton(localeManager.getString(R.string.npres_phone_consignment_disagree_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // no-op
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // no-op
                        }
                    });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * 개인정보 수집 / 개인정보 해외 이전(위탁) 동의 단계
     */
    private void setConsignmentOfPersonalInfoStatus() {
        // Same permission request as setSMSOption, but a grant with a non-empty phone number sends
        // "put". A missing number or a denial changes nothing, and the denial alert's button does
        // nothing further.
        final Activity activity = getActivity();

        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        final NXRuntimePermissionManager runtimePermissionManager = NXRuntimePermissionManager.getInstance();
        runtimePermissionManager.requestPermissions(activity, permissions, 100001, String.format(localeManager.getString(R.string.npres_runtime_permission_message_before), localeManager.getString(R.string.npres_runtime_permission_group_phone)), new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);

                    if (NXStringUtil.isNotNull(phoneNumber)) {
                        setCheckedSmsPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
                    }
                } else {
                    runtimePermissionManager.showPermissionAlert(activity, localeManager.getString(R.string.npres_runtime_permission_message_after), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // no-op
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the push result alert text. For Korea: "[service title] " plus createdAt shifted by
     * changeHour with UTC_KOREA (9) and reformatted from yyyyMMddHHmmss to yyyy-MM-dd, then a
     * newline and the status text. Elsewhere: "[service title]", a newline and the status. A
     * non-zero errorCode gives the generic error string.
     */
    private String getAdPushAgreementResultText(int errorCode, String pushOnOff, String createdAt) {
        String resultText;

        if (errorCode == 0) {
            String serviceTitle = commonPrefCtl.getServiceTitle();

            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea) {
                resultText = String.format("[%s] %s\n%s", serviceTitle, NXDateUtil.formattedDate(NXDateUtil.changeHour(createdAt, DATE_FORMAT_TYPE_A, UTC_KOREA), DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B), pushOnOff);
            } else {
                resultText = String.format("[%s]\n%s", serviceTitle, pushOnOff);
            }
        } else {
            resultText = localeManager.getString(R.string.npres_push_sms_error);
        }

        return resultText;
    }

    /**
     * Reads the device phone number again on each call. The response always goes to
     * setCollectionPhoneNumberListener, whatever the method.
     */
    private void setCheckedSmsPolicy(String method) {
        HashMap<String, Object> params = new HashMap<>();
        String phoneNumber = NXTelephonyUtil.getPhoneNumber(getActivity());

        params.put("phone", phoneNumber);
        params.put("method", method);

        account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, params, setCollectionPhoneNumberListener);
    }

    /**
     * Posted to the UI thread because its callers are network and permission callbacks. The push
     * row is always made visible. The phone row appears only when true is passed, which happens
     * only after a successful status read.
     */
    private void dismissLoadingDialog(final boolean isCollectionPhoneNumber) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                pushLinearLayout.setVisibility(View.VISIBLE);

                if (isCollectionPhoneNumber) {
                    smsLinearLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A null listener gives a confirm button that only closes the alert. The dialog is cancelable,
     * so a listener may never run if the user dismisses it another way.
     */
    private void showAlertDialog(final String resultMsg, final DialogInterface.OnClickListener onClickListener) {
        final Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY)).setCancelable(true)
                        .setPositiveButton(localeManager.getString(R.string.confirm), onClickListener);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Chooses the row by comparing imgType with each image's view id. An id that matches neither
     * image changes nothing.
     */
    private void changeImageView(final int imgType, final boolean agree) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (imgType == setPushImageView.getId()) {
                    if (agree) {
                        setPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
                    } else {
                        setPushImageView.setImageResource(RES_IMAGE_CHECK_OFF);
                    }
                } else if (imgType == setSmsImageView.getId()) {
                    if (agree) {
                        setSmsImageView.setImageResource(RES_IMAGE_CHECK_ON);
                    } else {
                        setSmsImageView.setImageResource(RES_IMAGE_CHECK_OFF);
                    }
                }
            }
        });
    }
}
