/*
 * Shows a notice board page inside a web dialog. The dialog picks its layout and its URL from the
 * account's global flag. onBackPressed first steps back through the current web view's history,
 * then closes extra web windows, and only then notifies the close listener and lets the base class
 * handle the back press. Both the back path and onClose give the registered listener a close
 * result whose screen name is "notice".
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyCloseResult;

public class NPNoticeDialog extends NPWebDialogBase {

	public static final String TAG = "NPNoticeDialog";
	private TextView titleTextView;
	private NPCloseListener closeListener = null;
	/**
	 * Cached once in onCreate, then read by initContent and getURL. onPageFinished reads the
	 * account flag again instead of this field.
	 */
	private boolean isGlobal = false;
	
    /**
     * The dialog theme travels in the argument bundle under the "android:theme" key, next to any
     * other arguments.
     */
    public static NPNoticeDialog newInstance() {
    	NPNoticeDialog fragment = new NPNoticeDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        fragment.setArguments(args);
        return fragment;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isGlobal = NPAccount.getInstance().isGlobal();
	}
	@Override
    public void onBackPressed(){
		// Back presses are ignored entirely while the progress dialog is showing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			if (currentWebView.canGoBack()) {
				currentWebView.goBack();
			} else if (webViewList.size() > 1) {
				closeWindow();
			} else {
	        	// Reached only when there is no history and only one web view. The listener hears
	        	// about the close before super.onBackPressed runs.
	        	if (null != closeListener) {
	        		NXToyCloseResult result = new NXToyCloseResult();
	        		result.screenName = "notice";
	        		closeListener.onClose(result);
	        	}
				super.onBackPressed();
			}
		}
    }
    
	@Override
	public void initContent(Dialog dialog) {
		// The global layout binds a back button but no title view. The other layout binds a title
		// view but no back button, so titleTextView stays null in global mode.
		if (isGlobal) {
			dialog.setContentView(R.layout.commonweb);
			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);
			backButton = (Button) dialog.findViewById(R.id.btnBack);
		} else {
			dialog.setContentView(R.layout.notice);
			titleTextView = (TextView) dialog.findViewById(R.id.tvWebtitle);
			currentWebView = (WebView) dialog.findViewById(R.id.npcommon_webview);
			webViewContainer = (LinearLayout) dialog.findViewById(R.id.webViewContainer);
			closeButton = (Button) dialog.findViewById(R.id.btnClose);
	        // On API 14 and 15 the web view gets a partly opaque dark background, with alpha 149
	        // of 255. Every other version gets a fully transparent one.
	        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
	        	currentWebView.setBackgroundColor(Color.argb(149, 29, 39, 54));
	        } else {
	        	currentWebView.setBackgroundColor(Color.TRANSPARENT);
	        }
		}
	}
	
	@Override
	public String getURL() {
		String url;
		if (isGlobal) {
			// The global notice page is the page server base followed by "/notice" and the stored
			// service client id.
			url = NXToyRequestType.getPageServerURL() + "/notice?client_id=" + NPCommonPrefCtl.getInstance().getServiceClientId();
		} else {
			// Otherwise a fixed notice list URL is used, filled in with this account's service id
			// and board 1.
			url = "https://notice-api.example/view/noticeList.nx?language=ko&svcID=" + NPAccount.getInstance().serviceID + "&boardID=1";
		}
		return url;
	}

	@Override
	public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(view !=null){
					// titleTextView exists only in the non-global layout, so the page title is
					// copied only in that mode.
					if (!NPAccount.getInstance().isGlobal()) {
						titleTextView.setText(view.getTitle());
					}
				}
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	return super.shouldOverrideUrlLoading(view, url);
            }
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
			}
        };
	}
	
	@Override
	public void loadURL(String url) {
        // Every load sends the headers returned by getToyHeader.
        currentWebView.loadUrl(url, getToyHeader());
	}
	
	@Override
	public void onClose() {
		// Same notification as the final back step, so the listener hears about either kind of
		// close.
		if (null != closeListener) {
			NXToyCloseResult result = new NXToyCloseResult();
			result.screenName = "notice";
			closeListener.onClose(result);
		}
		super.onClose();
	}
	
	public void setCloseListener(NPCloseListener closeListener) {
		this.closeListener = closeListener;
	}
}
