package kr.co.callalin.android.sns.daum;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;

/**
 * web view 를 이용하여 다음 계정 로그인을 지원하는 클래스
 */
public class NPDaumLoginWebDialog extends NPDialogFragment {
    public static final String TAG = NPDaumLoginWebDialog.class.getSimpleName();
    private WebView webView;
    private String clientId;
    private boolean webViewErrorFlag;

    private NPAuthListener resultListener;

    private NPLoadingDialog progressDialog;

    public static final String KEY_URL      = "url";
    public static final String KEY_CLIENT_ID    = "clientId";

    /**
     * 다음 계정 로그인을 위해 로그인 request url 및 developer가 발급한 client id를 설정하고 있다.
     *
     * @param url 다음 계정 로그인 request url
     * @param clientId developer가 발급한 client id
     * @return NPDaumLoginWebDialog
     */
    public static NPDaumLoginWebDialog newInstance(String url, String clientId) {

        NPDaumLoginWebDialog frag = new NPDaumLoginWebDialog();
        Bundle args = new Bundle();

        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putString(KEY_URL, url);
        args.putString(KEY_CLIENT_ID, clientId);

        frag.setArguments(args);

        return frag;
    }

    /**
     * 다음 계정 로그인 WebView를 보여주기 위한 view를 생성하고 WebView 설정 및 url loading 을 수행한다.
     * 사용자가 device onBackPressed()를 수행하거나 dialog에서 close button을 누르면
     * NPAuthListener에 취소 결과를 넘겨주고 dialog를 닫는다.
     *
     * @param savedInstanceState Bundle
     * @return Dialog
     * @see #onBackPressed()
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);

        d.setContentView(R.layout.login);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // The arguments are read here rather than in newInstance, so the URL and client id come
        // back from the fragment arguments when the dialog is recreated.
        String url = getArguments().getString(KEY_URL);
        clientId = getArguments().getString(KEY_CLIENT_ID);

        TextView title = (TextView) d.findViewById(R.id.tvWebtitle);
        Button closeBtn = (Button) d.findViewById(R.id.btnClose);
        title.setText("Daum Login");

        webView = (WebView) d.findViewById(R.id.npcommon_webview);

        webView.setWebViewClient(new NPWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode zooms the login page out to fit the screen
        // width.
        set.setUseWideViewPort(true);
        set.setLoadWithOverviewMode(true);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultListener != null) {
                    resultListener.onResult(90201, "user cancel", null);
                }

                dismiss();
            }
        });

        // Created before loadUrl, because onPageStarted shows this dialog as soon as loading
        // begins.
        progressDialog = new NPLoadingDialog(this.getActivity());

        // Loading starts last, after the clients and settings are in place, so the first page's
        // callbacks reach NPWebViewClient.
        webView.loadUrl(url);

        return d;
    }

    /**
     * 다음 계정 로그인 처리중 progress가 돌고 있을 경우는 이를 무시하고 progress가 돌고 있지 않을 경우 webview history back을 확인하고
     * history가 있을 경우 webview back page를 수행시키고 history가 없을 경우 모든 process를 종료하게 된다.
     *
     * @see #onCreateDialog(android.os.Bundle)
     */
    @Override
    public void onBackPressed() {
        // A back press is ignored while a page is loading.
        if(progressDialog != null && progressDialog.isShowing()){
            // nothing;
        } else {
            // Back steps through the WebView's history first; it cancels the login only once there
            // is no page to go back to.
            if(webView.canGoBack()){
                webView.goBack();
            } else{
                if(resultListener != null){
                    // Same cancel code and message as the close button.
                    resultListener.onResult(90201, "user cancel", null);
                }

                super.onBackPressed();
            }
        }
    }

    class NPWebViewClient extends WebViewClient {
        /**
         * webview의 url loading 시  progress를 보여준다.
         *
         * @param view url loading 을 수행하는 webview
         * @param url loading을 수행해야하는 url
         * @param favicon 파비콘
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loading dialog belongs to the activity's window, so it is not shown once the
            // activity is finishing.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
        }

        /**
         * webview의 url loading 종료 시 loading progress를 제거하거나 webview 내부에서 오류가 발생될 경우 webview를 배치시키지 않는다.
         *
         * @param view url loading을 수행하는 webview
         * @param url loading을 수행한 url
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!webViewErrorFlag) {
                view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * "daum-" + client id 로 시작하는 redirect url을 가로채 로그인 결과를 전달하고 dialog를 닫는다.
         *
         * @param view url loading 을 수행하는 webview
         * @param url loading 을 수행해야하는 url
         * @return true: url을 직접 처리함
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The login page ends by redirecting to a URL that starts with "daum-" followed by the
            // client id; only that redirect is handled here.
            if (url.startsWith("daum-" + clientId)) {
                Uri uri = Uri.parse(url.replace("#", "?"));

                String accesstoken = uri.getQueryParameter("access_token");
                String expiresin = uri.getQueryParameter("expires_in");
                String error = uri.getQueryParameter("error");

                // Only whether a token arrived is logged, never the token itself.
                NXLog.info("access_token received:" + (accesstoken != null));
                NXLog.info("expires_in:" + expiresin);

                // Any error parameter gives -1. Otherwise the result is 1, even when access_token
                // is missing.
                int result = error != null ? -1 : 1;

                // The outcome goes only to the handler, not to resultListener.
                sendDaumChannelInfo(uri, result);
                dismiss();

                // True keeps the WebView from trying to load the custom-scheme redirect.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * webview loading 중 오류가 발생 시 error info 를 logging하고 progress를 제거한다.
         *
         * @param view webview
         * @param errorCode error code
         * @param description error description
         * @param failingUrl error url
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            NXLog.error("errorCode " + errorCode + " description " + description + " url " + failingUrl);
            webViewErrorFlag = true;

            // Dismissing here matters because onBackPressed ignores the back key while this dialog
            // is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Daum OAuth Account Login이 정상 수행 시 Daum OAuth에서 하던 작업을 외부로 drop시켜 다음 계정 로그인 수행 plugin으로 넘길 수
     * 있도록 처리한다.
     *
     * @param uri 다음 계정 로그인 정보의 담긴 uri
     * @param what what code값
     */
    public void sendDaumChannelInfo(Uri uri, int what) {
        // When no handler is set, the result is dropped. The message carries the whole URI so the
        // receiver can read the parameters itself; what is 1 on success and -1 on error.
        if (NPDaum.mDaumOAuthLoginHandler != null) {
            Message msg = new Message();
            msg.obj = uri;
            msg.what = what;
            NPDaum.mDaumOAuthLoginHandler.sendMessage(msg);
        }
    }

    /**
     * NPDaum에서 오는 결과를 전달받을 수 있도록 NPAuthListener를 설정시킨다.
     *
     * @param resultListener NPAuthListener
     */
    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }
}
