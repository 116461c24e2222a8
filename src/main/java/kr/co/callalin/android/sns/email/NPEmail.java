/*
 * Email sign-in built on a chain of dialog fragments. login and queryNpsn both open the email
 * check dialog, and its answer decides whether the login dialog (signIn) or the sign-up path
 * (signUp) runs next. A back-click code from either of those dialogs loops back to the check with
 * the typed email filled in again. The usingType value travels through every step, and in NPSN
 * mode an unregistered email ends with error 1203 instead of a sign-up dialog. Failures that come
 * without a bundle are wrapped as an NXToyResult JSON string under KEY_TOY_RESULT before they
 * reach the caller's listener.
 */
package kr.co.callalin.android.sns.email;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginCheckDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailSignUpDialog;
import kr.co.callalin.mdev.util.NXJsonUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.toy.api.request.NXToyGetEmailUserInfoRequest;
import kr.co.callalin.toy.api.request.NXToyRequestListener;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyEmailUserInfoResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.app.NXToyRequestFactory;
import kr.co.callalin.toy.session.NXToySession;

/**
 * 이메일 로그인 구현부  
 *
 */
public class NPEmail extends NPAuthPlugin {

    /**
     * Result code the login and sign-up dialogs report when the user goes back; signIn and signUp
     * take it as a request to edit the email and reopen checkEmailId instead of reporting to the
     * listener.
     */
    public static final int CODE_BACK_CLICK = 90204;

    /**
     * Values for the usingType parameter carried along the dialog chain; only signUp branches on
     * them, while signIn forwards the value to its dialog.
     */
    public static final int CODE_USING_TYPE_LOGIN =0;
    public static final int CODE_USING_TYPE_GET_NPSN =1;

    /**
     * Bundle key under which failure results are stored as a JSON string of NXToyResult.
     */
    public static final String KEY_TOY_RESULT = "toyresult";
    public static final String KEY_TOY_SESSION = "toysession";

    public static String SERVICE_NAME = "email";
    /**
     * Preference key for the stored email; logout overwrites it with an empty string, and
     * isConnect reads it with the same empty-string default.
     */
    private static final String NPSNS_PREF_EMAIL = "email";

    public NPEmail(Context context) {
        super(context);
    }

    @Override
    public void login(Activity activity, NPAuthListener listener) {
        // Starts the chain in login mode with no email filled in, passing extraData to each dialog
        // as the session string.
        checkEmailId(activity, CODE_USING_TYPE_LOGIN, "", extraData, listener);
    }

    @Override
    public void logout(Context context, NPAuthListener listener) {
        getEditor().putString(NPSNS_PREF_EMAIL, "").commit();
        if (listener != null) {
            listener.onResult(0, null, null);
        }
    }

    @Override
    public void getUserInfo(Context context, final NPAuthListener listener) {

        // When extraData is set, it is parsed as JSON into an NXToySession; without it, a new
        // empty session is used for the request.
        String sessionStr = extraData;

        NXToySession toySession;
        if(NXStringUtil.isNotNull(sessionStr)){
            toySession =  NXJsonUtil.fromObject(sessionStr, NXToySession.class);
        } else {
            toySession = new NXToySession();
        }

        NXToyGetEmailUserInfoRequest userInfoRequest = (NXToyGetEmailUserInfoRequest) NXToyRequestFactory.createRequest(NXToyRequestType.GetEmailUserInfo, toySession);

        assert userInfoRequest != null;
        userInfoRequest.setListener(new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult res) {
                Bundle userInfo = new Bundle();
                // On success the bundle carries KEY_ID from the result's extend part and
                // KEY_EMAIL; on any error the listener still gets a non-null but empty bundle,
                // along with the server's code and text.
                if(res.errorCode == 0) {
                    NXToyEmailUserInfoResult result = (NXToyEmailUserInfoResult) res;

                    userInfo.putString("KEY_ID", result.extend.id);
                    userInfo.putString("KEY_EMAIL", result.email);
                }
                listener.onResult(res.errorCode, res.errorText, userInfo);
            }
        });

        // The request runs asynchronously, so getUserInfo returns before the listener is called.
        userInfoRequest.execAsync();
    }

    @Override
    public void getFriends(Context context, boolean appFriends,
                           NPAuthFriendsListener listener) {

        // Friend lists are not offered for email accounts: the listener always receives 90200 with
        // no data.
        listener.onResult(90200, null, false, null);
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        // Email accounts have no tokens, so both keys are set to empty strings and the result is
        // reported as success with code 0.
        Bundle token = new Bundle();
        token.putString("KEY_ACCESSTOKEN", "");
        token.putString("KEY_SECRETTOKEN", "");

        listener.onResult(0, null, token);
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        // Connection is judged by whether an email is stored in preferences: 90200 when the check
        // finds it null, 0 otherwise.
        if(NXStringUtil.isNull(getPref().getString(NPSNS_PREF_EMAIL, ""))) {
            listener.onResult(90200, null, null);
        } else {
            listener.onResult(0, null, null);
        }
    }

    @Override
    public boolean isConnected() {
        // Returns false unconditionally, whatever isConnect would report.
        return false;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * NPSN 요청
     */
    public void queryNpsn(final Activity activity, final NPAuthListener listener){
        // Same flow as checkEmailId but fixed to NPSN mode and with no email filled in; extraData
        // is read when the callback runs, not captured here.
        NPEmailLoginCheckDialog emailLoginCheckDialog = NPEmailLoginCheckDialog.newInstance(extraData);

        emailLoginCheckDialog.setResultListener(new NPEmailLoginCheckDialog.NXPEmailLoginCheckListener() {
            @Override
            public void onComplete(int resultCode, String resultMessage, final boolean isRegist, final String emailId) {

                Bundle data = new Bundle();
                if (resultCode == 0) {
                    // Moves the next dialog onto the UI thread, since the check result may arrive
                    // from another thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isRegist){
                                signIn(activity, CODE_USING_TYPE_GET_NPSN, emailId, extraData, listener);
                            } else {
                                signUp(activity, CODE_USING_TYPE_GET_NPSN, emailId, extraData, listener);
                            }
                        }
                    });
                } else {
                    NXToyResult nxToyResult = new NXToyResult(resultCode, resultMessage, resultMessage, 4);
                    data.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(nxToyResult));
                    listener.onResult(resultCode, resultMessage, data);
                }
            }
        });

        emailLoginCheckDialog.show(activity.getFragmentManager(), "NPEmailLoginCheckDialog");
    }

    /**
     * step 1. id(email) 등록 상태 확인
     */
    private void checkEmailId(final Activity activity, final int usingType, final String id, final String sessionStr, final NPAuthListener listener){

        // Shared first step; signIn and signUp call back into it on a back-click. The loop ends
        // only when a dialog reports a code other than CODE_BACK_CLICK, or when the check itself
        // fails.
        NPEmailLoginCheckDialog emailLoginCheckDialog = NPEmailLoginCheckDialog.newInstance(sessionStr);

        emailLoginCheckDialog.setResultListener(new NPEmailLoginCheckDialog.NXPEmailLoginCheckListener() {
            @Override
            public void onComplete(int resultCode, String resultMessage, final boolean isRegist, final String emailId) {

                Bundle data = new Bundle();

                if (resultCode == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isRegist){
                                signIn(activity, usingType, emailId, sessionStr, listener);
                            } else {
                                signUp(activity, usingType, emailId, sessionStr, listener);
                            }
                        }
                    });
                } else {
                    NXToyResult nxToyResult = new NXToyResult(resultCode, resultMessage, resultMessage, 4);
                    data.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(nxToyResult));
                    listener.onResult(resultCode, resultMessage, data);
                }
            }
        });

        // On a return trip from signIn or signUp, the email entered before is put back into the
        // check dialog.
        if(NXStringUtil.isNotNull(id)) {
            emailLoginCheckDialog.setEmailId(id);
        }

        emailLoginCheckDialog.show(activity.getFragmentManager(), "NPEmailLoginCheckDialog");
    }

    /**
     * 회원가입
     * step 1. 이메일 회원 미 가입 상태
     * @param usingType 0: login, 1: getNPSN
     */
    private void signUp(final Activity activity, int usingType, final String emailId, final String sessionStr, final NPAuthListener listener) {

        // In NPSN mode an unregistered email means there is no NPSN, so the listener gets 1203
        // with a null bundle and no dialog opens.
        if(usingType == CODE_USING_TYPE_GET_NPSN) {
            NXToyResult nxToyResult = new NXToyResult(1203, "npsn not found", "npsn not found");
            nxToyResult.requestTag = NXToyRequestType.GetNPSN.getCode();

            if (listener != null) listener.onResult(1203, "npsn not found", null);
        } else {
            NPEmailSignUpDialog emailSignUpDialog = NPEmailSignUpDialog.newInstance(emailId, sessionStr);

            emailSignUpDialog.setResultListener(new NPEmailListener() {
                @Override
                public void onComplete(int resultCode, String resultMessage, Bundle data) {
                    // Going back from sign-up always restarts in login mode, which matches this
                    // branch because NPSN mode never reaches it.
                    if(resultCode == CODE_BACK_CLICK) {
                        // id(email) 수정
                        checkEmailId(activity, CODE_USING_TYPE_LOGIN, emailId, sessionStr, listener);
                    } else {
                        // When the dialog supplies no bundle, its code and message are wrapped
                        // under KEY_TOY_RESULT, so the caller always receives data.
                        if(data == null) {
                            NXToyResult nxToyResult = new NXToyResult(resultCode, resultMessage, resultMessage, 4);
                            data = new Bundle();
                            data.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(nxToyResult));
                        }
                        if(listener != null) listener.onResult(resultCode, resultMessage, data);
                    }
                }
            });

            emailSignUpDialog.show(activity.getFragmentManager(), "NPEmailLoginDialog");
        }
    }

    /**
     * account 로그인 ui 출력
     * step 2. id(email), password 인증
     * @param usingType 0: login, 1: getNPSN
     */
    private void signIn(final Activity activity, final int usingType, final String emailId, final String sessionStr, final NPAuthListener listener) {
        // usingType is passed to the login dialog too, and is kept for the back-click return to
        // the check step.
        NPEmailLoginDialog emailLoginDialog = NPEmailLoginDialog.newInstance(usingType, emailId, sessionStr);

        emailLoginDialog.setResultListener(new NPEmailListener() {
            @Override
            public void onComplete(int resultCode, String resultMessage, Bundle data) {
                if(resultCode == CODE_BACK_CLICK){
                    // id(email) 수정
                    checkEmailId(activity, usingType, emailId, sessionStr, listener);
                } else {
                    if(data == null) {
                        NXToyResult nxToyResult = new NXToyResult(resultCode, resultMessage, resultMessage, 4);
                        data = new Bundle();
                        data.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(nxToyResult));
                    }
                    if(listener != null) listener.onResult(resultCode, resultMessage, data);
                }
            }
        });

        emailLoginDialog.show(activity.getFragmentManager(), "NPEmailLoginDialog");
    }
}
