/*
 * Hosts a full-screen web shop for one shop id. getURL builds the shop address and also registers
 * account headers (country, locale, npsn, service id) through setExtraHeader. The web view client
 * intercepts links that start with the webshop prefix. Their "linktype" query parameter decides
 * whether the "link" parameter is opened as an external URL scheme or handed to the result
 * listener as meta data. Any other URL goes to the base client. onDestroy stops and destroys every
 * web view in webViewList and drops the listener.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyWebShopResult;
import kr.co.callalin.toy.listener.NPListener;

public class NPShopDialog extends NPWebDialogFullScreen {

    public static final String TAG = "NPShopDialog";
    public static final String KEY_SHOP_ID = "shopid";
    private NPAccount account;
    private TextView tvTitle;
    private NPListener resultListener;
    /**
     * Matching uses startsWith, so only URLs that begin with this exact text, including the "?",
     * are intercepted.
     */
    private static final String NP_COMMON_PREFIX = "webshop://shop.mobile.example?";
    private static final String NP_QUERY_PARAMETER_LINKTYPE = "linktype";
    private static final String NP_QUERY_PARAMETER_LINK = "link";
    private static final String NP_LINKTYPE_URL_SCHEME = "URL_SCHEME";
    private static final String NP_LINKTYPE_META = "META";

    /**
     * The shop id is stored in the arguments and read back in getURL, where it defaults to 0 if
     * absent.
     */
    public static NPShopDialog newInstance(int shopId) {
        NPShopDialog fragment = new NPShopDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", R.style.ToyDialogTheme);
        args.putInt(KEY_SHOP_ID, shopId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = NPAccount.getInstance();
    }

    @Override
    public String getURL() {
    	// getURL has side effects: it turns off the wide viewport and replaces the extra headers.
    	// currentWebView must already exist when it is called.
    	currentWebView.getSettings().setUseWideViewPort(false);
    	int shopId = getArguments().getInt(KEY_SHOP_ID, 0);
        String locale = account.getLocale().getLocaleCode();
        String url = NXToyRequestType.getWebShopPageServerURL();
        Map<String, String> header = new HashMap<String, String>();
        header.put("country", account.getCountry().getCountryCode());
        header.put("locale", locale);
        // The session's npsn is sent as its decimal string form.
        header.put("npsn", String.valueOf(NXToySessionManager.getInstance(getActivity()).getSession().getNpsn()));
        header.put("svcId", account.serviceID);
        setExtraHeader(header);
        // The market is fixed. For shop id 12 the result is the web shop base URL plus
        // "?shopId=12&market=GOOGLE".
        String marketCode = "GOOGLE";
        return url + "?shopId=" + shopId + "&market=" + marketCode;
    }

	/**
	 * Shows a plain alert titled "Notice" on the host activity. It has no buttons, so the user
	 * dismisses it by the usual cancel means.
	 */
	private void showAlert(String body) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Notice");
		builder.setMessage(body);
		builder.show();
	}


    @Override
    public void onDestroy() {
        // The container is emptied on each pass. Each web view is then stopped, pointed at
        // about:blank, has its cache cleared and is destroyed.
        for (int i = 0; i < webViewList.size(); i++) {
            if (null != webViewContainer) {
                webViewContainer.removeAllViews();
            }
            WebView webView = webViewList.get(i);
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.removeAllViews();
            webView.destroy();
        }
        // Clearing the list leaves no reference to a destroyed web view.
        webViewList.clear();
        if (null != resultListener) {
            resultListener = null;
        }
        super.onDestroy();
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
					if (!account.isGlobal()) {
						tvTitle = (TextView) getDialog().findViewById(R.id.title);
						tvTitle.setText(view.getTitle());
					}
				}
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True tells the WebView not to load the URL itself. Every intercepted branch
                // returns true, while non-prefixed URLs take the value from the base client.
                boolean returnValue = true;
                if (url.startsWith(NP_COMMON_PREFIX)) {
                    String linktype = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINKTYPE);
                    // A missing or empty linktype shows an alert and closes the dialog.
                    if (null == linktype || linktype.isEmpty()) {
                        showAlert("Linktype is empty.");
                        dismiss();
                        return returnValue;
                    } else {
                        String link = Uri.parse(url).getQueryParameter(NP_QUERY_PARAMETER_LINK);
                        // If link is missing, the alert text depends on linktype. An unknown
                        // linktype with an empty link closes the dialog without any alert.
                        if (null == link || link.isEmpty()) {
                            if (linktype.equals(NP_LINKTYPE_URL_SCHEME))
                                showAlert("Scheme is empty.");
                            else if (linktype.equals(NP_LINKTYPE_META))
                                showAlert("Meta is empty.");
                            dismiss();
                            return returnValue;
                        } else {
                            // link is url scheme.
                            if (linktype.equals(NP_LINKTYPE_URL_SCHEME)) {
                                // Opens the link with ACTION_VIEW and FLAG_ACTIVITY_SINGLE_TOP.
                                // Any exception from startActivity, such as no app handling the
                                // scheme, becomes an alert. The dialog is dismissed either way.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(link));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
                                    dismiss();
                                    return returnValue;
                                } catch (Exception e) {
                                    showAlert("Scheme that can not be called.");
                                    dismiss();
                                    return returnValue;
                                }
                            } else if (linktype.equals(NP_LINKTYPE_META)) {
                                // For the prefix followed by "linktype=META&link=abc", the
                                // listener receives meta "abc" tagged with the WebShop request
                                // code. The dialog stays open in this case.
                                if (null != resultListener) {
                                    NXToyWebShopResult result = new NXToyWebShopResult();
                                    result.result.meta = link;
                                    result.requestTag = NXToyRequestType.WebShop.getCode();
                                    resultListener.onResult(result);
                                    return returnValue;
                                } else {
                                    // Without a listener the meta link is dropped, an alert is
                                    // shown, and the dialog stays open.
                                    showAlert("The listener is not registered.");
                                    return returnValue;
                                }
                            }
                        }
                    }
                }
                // A prefixed URL with a non-empty link but a linktype that is neither URL_SCHEME
                // nor META also ends up here.
                returnValue = super.shouldOverrideUrlLoading(view, url);
                return returnValue;
            }
            
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
			}
        };
    }

    public void setResultListener(NPListener listener) {
        this.resultListener = listener;
    }
}
