/*
 * Robolectric tests that drive the NPAForUnreal bridge through its web dialogs, terms of agreement
 * and permission requests against the server inherited from BridgeTestBase. Each test first calls
 * start(), which enters and logs in and returns the session. It then calls one bridge method, and
 * shown() waits until the DialogFragment with the given tag is on screen. The test checks the URL
 * and headers that the WebView shadow recorded, drives clicks, back presses and WebView client
 * callbacks, and reads what was reported to the engine through awaitResult and
 * GameActivity.results. waitUntil pumps the paused main looper so that posted UI work runs while
 * the test waits.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.epicgames.ue4.GameActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.session.NXToySession;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebDialogTest extends BridgeTestBase {

    /**
     * Base of the page server's "/page" addresses, which expected URLs are built from. It is set
     * only by start(), so it stays null until start() has run.
     */
    private String page;

    /** Loads the service information (global or not) and signs in as a guest. */
    private NXToySession start(boolean global) {
        // Set before enterToy. The tests that switch mode later (help center, term view) also set
        // the flag and then call enterToy again.
        server.global = global;
        NPAForUnreal.enterToy(activity);
        // Each step must finish with errorCode 0 before the next starts, because login runs on the
        // service information that EnterToy loaded.
        assertEquals(0, awaitResult(NXToyRequestType.EnterToy.getCode()).errorCode);
        NPAForUnreal.login(activity, 9999);
        assertEquals(0, awaitResult(NXToyRequestType.Login.getCode()).errorCode);
        page = server.getURL() + "/page";
        // Returned so that tests can compare headers and URLs against this session's npsn, nptoken
        // and npaCode.
        return NXToySessionManager.getInstance(activity).getSession();
    }

    /**
     * Polls the condition until it is true and fails with "timed out" after 10 seconds. The
     * deadline is checked only while the condition is still false, so a condition that is already
     * true passes at once.
     */
    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper is paused, so dialog shows and fragment transactions only run when
            // it is idled. Without this the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets work on background threads, such as server requests, make
                // progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked so an interrupted wait fails the test instead of looping on.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Requires the fragment to exist, to have a dialog and for that dialog to be showing. It then
     * looks the fragment up again to return it, and the cast fails if the tag belongs to another
     * kind of fragment.
     */
    private DialogFragment shown(final String tag) {
        waitUntil(() -> {
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static boolean gone(DialogFragment fragment) {
        // True both after dismiss, when the dialog may be null, and when the dialog exists but is
        // hidden.
        return fragment.getDialog() == null || !fragment.getDialog().isShowing();
    }

    private static WebView webView(DialogFragment fragment) {
        return (WebView) fragment.getDialog().findViewById(R.id.npcommon_webview);
    }

    private static ShadowWebView web(DialogFragment fragment) {
        return shadowOf(webView(fragment));
    }

    /**
     * Throws if the result's JSON text is not an object.
     */
    private static JsonObject json(GameActivity.EngineResult result) {
        return JsonParser.parseString(result.json).getAsJsonObject();
    }

    private void assertToyHeader(Map<String, String> header, NXToySession session) {
        assertEquals(server.clientId, header.get("x-toy-client-id"));
        // npsn is compared as its decimal string, because the header values are strings.
        assertEquals(String.valueOf(session.getNpsn()), header.get("x-toy-npsn"));
        assertEquals(session.getNptoken(), header.get("x-toy-nptoken"));
    }

    @Test
    public void noticeReportsItsCloseOnceAndBackWalksHistoryFirst() {
        NXToySession session = start(true);
        NPAForUnreal.showNotice(activity);
        DialogFragment notice = shown("NPNoticeDialog");
        assertEquals(page + "/notice?client_id=" + server.clientId, web(notice).getLastLoadedUrl());
        assertToyHeader(web(notice).getLastAdditionalHttpHeaders(), session);

        // With history, back only calls goBack once and leaves the dialog open.
        web(notice).setCanGoBack(true);
        notice.getDialog().onBackPressed();
        assertEquals(1, web(notice).getGoBackInvocations());
        assertFalse(gone(notice));

        web(notice).setCanGoBack(false);

        // A popup the page opens is closed by back before the notice is.
        WebView.WebViewTransport transport = webView(notice).new WebViewTransport();
        web(notice).getWebChromeClient().onCreateWindow(webView(notice), false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        // The popup is added to the same container as the notice WebView.
        assertEquals(notice.getDialog().findViewById(R.id.webViewContainer), popup.getParent());
        // This back press destroys the popup and makes the notice WebView visible again, without
        // closing the dialog.
        notice.getDialog().onBackPressed();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals(View.VISIBLE, webView(notice).getVisibility());
        assertFalse(gone(notice));

        // With no history and no popup, the third back press closes the dialog and reports
        // ShowNotice with screenName "notice".
        notice.getDialog().onBackPressed();
        GameActivity.EngineResult closed = awaitResult(NXToyRequestType.ShowNotice.getCode());
        assertEquals("notice", json(closed).get("screenName").getAsString());
        assertTrue(gone(notice));
        // The empty queue shows that the close was reported exactly once.
        assertTrue(GameActivity.results.isEmpty());

        NPAForUnreal.showNotice(activity);
        notice = shown("NPNoticeDialog");
        // Closing with the button reports errorCode 0 instead.
        notice.getDialog().findViewById(R.id.btnClose).performClick();
        assertEquals(0, awaitResult(NXToyRequestType.ShowNotice.getCode()).errorCode);
        assertTrue(gone(notice));
    }

    @Test
    public void noticeAndFaqOutsideGlobalUseTheServiceBoards() {
        // Set before start, and reset in finally because the service ID is static and would
        // otherwise leak into the other tests.
        NPAForUnreal.setServiceID("svc-7");
        try {
            NXToySession session = start(false);
            NPAForUnreal.showNotice(activity);
            DialogFragment notice = shown("NPNoticeDialog");
            // Outside global, the notice uses board 1 and the FAQ uses board 2 of the given svcID,
            // on two different hosts.
            assertEquals("https://notice-api.example/view/noticeList.nx?language=ko&svcID=svc-7&boardID=1", web(notice).getLastLoadedUrl());
            assertToyHeader(web(notice).getLastAdditionalHttpHeaders(), session);
            notice.getDialog().findViewById(R.id.btnClose).performClick();
            assertEquals("notice", json(awaitResult(NXToyRequestType.ShowNotice.getCode())).get("screenName").getAsString());

            NPAForUnreal.showFAQ();
            DialogFragment faq = shown("NPFAQDialog");
            assertEquals("https://npacapi.example/view/noticeList.nx?language=ko&svcID=svc-7&boardID=2", web(faq).getLastLoadedUrl());
        } finally {
            NPAForUnreal.setServiceID(null);
        }
    }

    @Test
    public void faqGameInfoAndTodayLoadPageServerAddresses() {
        NXToySession session = start(true);
        NPAForUnreal.showFAQ();
        DialogFragment faq = shown("NPFAQDialog");
        assertEquals(page + "/faq?client_id=" + server.clientId, web(faq).getLastLoadedUrl());
        assertToyHeader(web(faq).getLastAdditionalHttpHeaders(), session);
        faq.getDialog().findViewById(R.id.btnClose).performClick();
        assertTrue(gone(faq));

        NPAForUnreal.showGameInfo();
        // Game info uses the title-bar dialog and shows server.title as its title.
        DialogFragment info = shown("NPWebDialogTitleBar");
        assertEquals(page + "/gameinfo?client_id=" + server.clientId, web(info).getLastLoadedUrl());
        assertEquals(server.title, ((TextView) info.getDialog().findViewById(R.id.title)).getText().toString());
        // Dismissed directly so that the next dialog can be checked on its own.
        info.dismiss();

        NPAForUnreal.showToday(7);
        DialogFragment today = shown("NPShowTodayDialog");
        // The group code 7 is appended as gruopCode, on the portal host rather than the page
        // server.
        assertEquals("https://m.portal.example/today?client_id=" + server.clientId + "&gruopCode=7", web(today).getLastLoadedUrl());
    }

    @Test
    public void webAndEventWebCarryTheirHeaders() {
        NXToySession session = start(true);
        NPAForUnreal.showWeb("Events", "https://pages.example/list", null);
        DialogFragment web = shown("NPWebDialogTitleBar");
        assertEquals("https://pages.example/list", web(web).getLastLoadedUrl());
        assertEquals("Events", ((TextView) web.getDialog().findViewById(R.id.title)).getText().toString());
        assertToyHeader(web(web).getLastAdditionalHttpHeaders(), session);

        // Back shows only once the page has history; back at the root closes without a result.
        View back = web.getDialog().findViewById(R.id.btnBack);
        assertEquals(View.GONE, back.getVisibility());
        web(web).setCanGoBack(true);
        // canGoBack is set first because onPageFinished is where the dialog reads it to update the
        // back button.
        web(web).getWebViewClient().onPageFinished(webView(web), "https://pages.example/list/2");
        assertEquals(View.VISIBLE, back.getVisibility());
        web(web).setCanGoBack(false);
        // With no history left, back closes the dialog.
        back.performClick();
        assertTrue(gone(web));
        // The results are passed as the message so that any unexpected report shows up in the
        // failure.
        assertTrue(GameActivity.results.toString(), GameActivity.results.isEmpty());

        NPAForUnreal.showEventWeb("https://events.example/e/1");
        DialogFragment event = shown("NPEventWebDialog");
        assertEquals("https://events.example/e/1", web(event).getLastLoadedUrl());
        Map<String, String> header = web(event).getLastAdditionalHttpHeaders();
        // The event dialog sends nptoken and npacode, and only the "Android_" prefix of x-toy-os
        // is checked.
        assertEquals(session.getNptoken(), header.get("x-toy-nptoken"));
        assertEquals(session.getNpaCode(), header.get("x-toy-npacode"));
        assertTrue(header.get("x-toy-os").startsWith("Android_"));
    }

    /** Keeps what a page was posted, which ShadowWebView does not record. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.postedUrl = url;
            this.postData = postData;
        }
    }

    @Test
    @Config(shadows = ShadowPostingWebView.class)
    public void showWebPostsItsData() {
        start(true);
        NPAForUnreal.showWeb("Form", "https://pages.example/form", "a=1&b=2");
        // Shadow.extract returns the registered custom shadow so that the recorded post can be
        // read.
        ShadowPostingWebView web = Shadow.extract(webView(shown("NPWebDialogTitleBar")));
        assertEquals("https://pages.example/form", web.postedUrl);
        assertEquals("a=1&b=2", new String(web.postData, java.nio.charset.StandardCharsets.UTF_8));
        // No loadUrl call was made, which shows that post data switches the dialog from loading to
        // posting.
        assertNull(web.getLastLoadedUrl());
    }

    @Test
    public void helpCenterSignsInToThePageServerOrOpensTheServicePage() {
        NXToySession session = start(true);
        NPAForUnreal.showHelpCenter("{\"questionInfos\":[\"a b\",\"c\"]}");
        DialogFragment cs = shown("NPCSDialog");
        // In global mode the help center signs in through /auth, passing npsn, np_token and
        // redirect_uri=/cc.
        assertEquals(page + "/auth?client_id=" + server.clientId + "&npsn=" + session.getNpsn() + "&np_token="
                + session.getNptoken() + "&redirect_uri=/cc", web(cs).getLastLoadedUrl());

        // The report page asks for the storage permission; granted, the page may pick files.
        web(cs).getWebViewClient().onPageFinished(webView(cs), page + "/cc/report/write?id=1");
        // Finishing a /cc/report/write page makes the dialog load a URL that embeds the JSON given
        // to showHelpCenter as gameMetaInfo.
        assertTrue(web(cs).getLastLoadedUrl().contains("\"gameMetaInfo\":{\"questionInfos\":[\"a b\",\"c\"]}"));
        // Minimal file chooser parameters; only createIntent matters here, giving a GET_CONTENT
        // intent.
        android.webkit.WebChromeClient.FileChooserParams files = new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // Without the permission the chooser is declined (false) and a permission request is made,
        // which answerPermissions then answers as granted.
        assertFalse(web(cs).getWebChromeClient().onShowFileChooser(webView(cs), null, files));
        answerPermissions(100002, PackageManager.PERMISSION_GRANTED);
        // Once the permission is granted, the chooser opens, starting the GET_CONTENT activity.
        assertTrue(web(cs).getWebChromeClient().onShowFileChooser(webView(cs), null, files));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
        cs.dismiss();

        // Switches to non-global mode and enters again, so the help center opens NPNCSDialog on
        // /ncs instead.
        server.global = false;
        NPAForUnreal.enterToy(activity);
        awaitResult(NXToyRequestType.EnterToy.getCode());
        NPAForUnreal.showHelpCenter("{\"questionInfos\":[\"a b\"]}");
        DialogFragment ncs = shown("NPNCSDialog");
        String url = web(ncs).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page + "/ncs?client_id=" + server.clientId + "&P1="));
        // Only the start and the end are checked. The first question "a b" arrives form-encoded as
        // P3=a+b.
        assertTrue(url, url.endsWith("&P3=a+b"));
    }

    @Test
    public void shopSendsMetaLinksAndAlertsOnBadLinks() {
        NXToySession session = start(true);
        NPAForUnreal.webShop(12);
        DialogFragment shop = shown("NPShopDialog");
        // The shop id 12 and market=GOOGLE go in the query. The headers add npsn and locale on top
        // of the toy headers.
        assertEquals(server.getURL() + "/shop?shopId=12&market=GOOGLE", web(shop).getLastLoadedUrl());
        Map<String, String> header = web(shop).getLastAdditionalHttpHeaders();
        assertToyHeader(header, session);
        assertEquals(String.valueOf(session.getNpsn()), header.get("npsn"));
        assertEquals(NPAccount.getInstance().getLocale().getLocaleCode(), header.get("locale"));

        WebView view = webView(shop);
        // Ordinary links return false and are left to the WebView.
        assertFalse(web(shop).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/item/3"));
        // A META webshop link is intercepted and its link value is reported as result.meta, while
        // the shop stays open.
        assertTrue(web(shop).getWebViewClient().shouldOverrideUrlLoading(view, "webshop://shop.mobile.example?linktype=META&link=item-3"));
        GameActivity.EngineResult meta = awaitResult(NXToyRequestType.WebShop.getCode());
        assertEquals("item-3", json(meta).getAsJsonObject("result").get("meta").getAsString());
        assertFalse(gone(shop));
        assertTrue(web(shop).getWebViewClient().shouldOverrideUrlLoading(view, "webshop://shop.mobile.example?linktype=URL_SCHEME&link=market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // Only one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(gone(shop));

        // Each pair is a query missing one parameter and the alert message expected for it. Each
        // bad link closes the shop, so the loop reopens it whenever it is gone.
        String[][] bad = {{"linktype=META", "Meta is empty."}, {"link=x", "Linktype is empty."}};
        for (String[] link : bad) {
            if (gone(shop)) {
                NPAForUnreal.webShop(12);
                shop = shown("NPShopDialog");
            }
            web(shop).getWebViewClient().shouldOverrideUrlLoading(webView(shop), "webshop://shop.mobile.example?" + link[0]);
            // Idled so that the alert is actually shown before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(link[1], shadowOf(alert).getMessage().toString());
            assertTrue(gone(shop));
        }
        // Bad links report nothing to the engine.
        assertTrue(GameActivity.results.isEmpty());
    }

    private ViewGroup termsShown() {
        final DialogFragment terms = shown("NPAgreeTermsDialog");
        // The list fills in after the dialog shows, so the wait continues until it has rows.
        waitUntil(() -> ((ViewGroup) terms.getDialog().findViewById(R.id.npterms_terms)).getChildCount() > 0);
        return (ViewGroup) terms.getDialog().findViewById(R.id.npterms_terms);
    }

    @Test
    public void termsAreAgreedOnceEveryTermIsChecked() {
        start(true);
        // Country and push option are set before the terms are requested.
        NPAForUnreal.setCountry(1);
        NPAForUnreal.setOptions("{\"skipPushAgree\":false}");
        NPAForUnreal.showTermsOfAgree();
        ViewGroup list = termsShown();
        assertEquals(server.terms.size(), list.getChildCount());
        DialogFragment terms = shown("NPAgreeTermsDialog");
        View agree = terms.getDialog().findViewById(R.id.npterms_agree);

        View check = list.getChildAt(0).findViewById(R.id.npterms_item_checkbox);
        // Checks the area of the checkbox, 48 × 28 = 1344, so either orientation of those sides
        // passes.
        assertEquals(48 * 28, check.getWidth() * check.getHeight());
        check.performClick();
        // With only the first term checked, agree is refused with the need_terms_agree toast.
        agree.performClick();
        assertEquals(activity.getString(R.string.need_terms_agree), ShadowToast.getTextOfLatestToast());
        // Starts at 1 because row 0 is already checked, and clicking it again would uncheck it.
        for (int i = 1; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.npterms_item_checkbox).performClick();
        }
        agree.performClick();
        GameActivity.EngineResult agreed = awaitResult(NXToyRequestType.AgreeTerms.getCode());
        assertEquals(0, agreed.errorCode);
        // agreeAt is checked only for being 14 characters long.
        assertEquals(14, json(agreed).getAsJsonObject("result").get("agreeAt").getAsString().length());
        assertTrue(gone(terms));
        // In Korea a "toast" term tells the push agreement with its date.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(
                "\\[" + server.title + "\\] \\d{4}-\\d\\d-\\d\\d \n" + activity.getString(R.string.npres_push_receive_on)));

        // Everything is agreed now: the next call answers at once and shows no list.
        NPAForUnreal.showTermsOfAgree();
        GameActivity.EngineResult nothing = awaitResult(NXToyRequestType.AgreeTerms.getCode());
        assertEquals(0, nothing.errorCode);
        // The immediate answer carries no "result" object.
        assertFalse(json(nothing).has("result"));
        // Idled so that any dialog transaction would have run before the check that none was
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("NPAgreeTermsDialog"));
    }

    @Test
    public void termsDisagreedOrFailedAreReported() {
        start(true);
        NPAForUnreal.showTermsOfAgree();
        termsShown();
        DialogFragment terms = shown("NPAgreeTermsDialog");
        terms.getDialog().findViewById(R.id.npterms_disagree).performClick();
        // Disagreeing reports 10006 and closes the dialog.
        assertEquals(10006, awaitResult(NXToyRequestType.AgreeTerms.getCode()).errorCode);
        assertTrue(gone(terms));

        // With the server stopped, the terms request fails with 9000, and neither the terms dialog
        // nor an alert is left showing.
        server.stop();
        NPAForUnreal.showTermsOfAgree();
        assertEquals(9000, awaitResult(NXToyRequestType.AgreeTerms.getCode()).errorCode);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("NPAgreeTermsDialog"));
        assertTrue(ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termViewOpensThePageOrTheContents() {
        start(true);
        NPAForUnreal.showTermsOfAgree();
        // The view button of the second row opens /term/text/2 in the title-bar dialog.
        termsShown().getChildAt(1).findViewById(R.id.npterms_item_view).performClick();
        DialogFragment page2 = shown("NPWebDialogTitleBar");
        assertEquals(page + "/term/text/2", web(page2).getLastLoadedUrl());

        // In non-global mode, the last row's view opens NPTermsViewDialog, which shows the term's
        // title and loads its contents as data.
        server.global = false;
        NPAForUnreal.enterToy(activity);
        awaitResult(NXToyRequestType.EnterToy.getCode());
        NPAForUnreal.showTermsOfAgree();
        ViewGroup list = termsShown();
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.npterms_item_view).performClick();
        DialogFragment contents = shown("NPTermsViewDialog");
        assertEquals("Night-time Push", ((TextView) contents.getDialog().findViewById(R.id.tvWebtitle)).getText().toString());
        assertEquals("Push messages at night.", web(contents).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void termsListRowOpensItsPage() {
        start(true);
        NPAForUnreal.showTermsList("Terms");
        DialogFragment list = shown("NPTermsListDialog");
        assertEquals("Terms", ((TextView) list.getDialog().findViewById(R.id.title)).getText().toString());
        ViewGroup rows = (ViewGroup) list.getDialog().findViewById(R.id.plate_items);
        assertEquals(server.terms.size(), rows.getChildCount());
        ((ViewGroup) rows.getChildAt(2)).getChildAt(0).performClick();
        assertEquals(page + "/term/text/3", web(shown("NPWebDialogTitleBar")).getLastLoadedUrl());
    }

    /** Answers the last permission request as the system does, through the activity's result. */
    private void answerPermissions(int requestCode, int grant) {
        // Robolectric records a permission request as an activity started for result, and the
        // permission names are read from its intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Returns a single grant value, so this only fits requests for one permission.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    @Test
    public void permissionRequestAnsweredGrantedAndDenied() {
        start(true);
        String[] camera = {Manifest.permission.CAMERA};
        // Without a rationale, the system is asked straight away. The idle lets the request be
        // posted before it is answered.
        NPAForUnreal.requestPermissions("[\"android.permission.CAMERA\"]", 5, null);
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(5, PackageManager.PERMISSION_GRANTED);
        JsonObject granted = json(awaitResult(NXToyRequestType.RequestPermissions.getCode())).getAsJsonObject("result");
        assertEquals(5, granted.get("requestCode").getAsInt());
        assertEquals(PackageManager.PERMISSION_GRANTED, granted.getAsJsonArray("grantResults").get(0).getAsInt());

        // The rationale comes first; the system is asked once it is confirmed.
        NPAForUnreal.requestPermissions("[\"android.permission.CAMERA\"]", 6, "The camera takes your picture.");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The camera takes your picture.", shadowOf(rationale).getMessage().toString());
        // Until the rationale is confirmed, the last recorded request is still code 5.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPermissions(6, PackageManager.PERMISSION_DENIED);
        JsonObject denied = json(awaitResult(NXToyRequestType.RequestPermissions.getCode())).getAsJsonObject("result");
        assertEquals(PackageManager.PERMISSION_DENIED, denied.getAsJsonArray("grantResults").get(0).getAsInt());

        // An answer nobody asked for reaches no one.
        activity.onRequestPermissionsResult(6, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameActivity.results.isEmpty());

        // A list it can't read asks for nothing: answered at once, nothing granted.
        for (String none : new String[] {"android.permission.CAMERA", "[]"}) {
            NPAForUnreal.requestPermissions(none, 7, null);
            assertEquals(0, json(awaitResult(NXToyRequestType.RequestPermissions.getCode())).getAsJsonObject("result").getAsJsonArray("grantResults").size());
        }
    }
}
