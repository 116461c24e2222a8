/*
 * Drives the login plugins end to end through NPAForUnreal: the email dialogs, the OAuth web
 * dialog of type 5, the service plugins reached by numeric types, and the ID page of type 106.
 * Each is answered by a local server. putMetaData starts the OAuth server and the ID service,
 * registers an app and an account with the ID service, and writes their addresses into meta-data
 * before the activity is built; @After stops both. Tests act as the user in two ways: they type
 * into dialogs found by awaitDialog and click their views, or they post the web forms themselves.
 * They then read Login and the other answers by request tag through awaitResult.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolin.android.sdk.activities.LEGOSDKWebView;
import com.alnolin.idservice.IdServiceStandIn;
import com.callalin.npaccount.R;
import com.epicgames.ue4.GameActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.daum.NPDaum;
import kr.co.callalin.android.sns.daum.NPDaumLoginWebDialog;
import kr.co.callalin.android.sns.email.NPEmail;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginCheckDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailLoginDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailResetPasswordDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailResetPasswordSuccessDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailSignUpDialog;
import kr.co.callalin.android.sns.email.ui.NPEmailWebDialog;
import kr.co.callalin.android.sns.standin.NPStandInAuthPlugin;
import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import net.daum.oauth.DaumOAuthServer;

public class LoginPluginsTest extends BridgeTestBase {
    private static final String DAUM_CLIENT_ID = "daumclient7";

    private IdServiceStandIn idService;
    private DaumOAuthServer daum;

    @Override
    protected void putMetaData(Bundle metaData) {
        metaData.putString("NPDaumClientID", DAUM_CLIENT_ID);
        try {
            daum = new DaumOAuthServer();
            metaData.putString("NPDaumOAuthURL", daum.getAuthorizeURL());
            idService = new IdServiceStandIn();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The app and experience registered here are what the type 106 login page asks for. The
        // account and password are the ones legoIdLoginThroughTheIdSdk posts.
        idService.addApp("quest", "kids");
        idService.addAccount("alice", "secret");
        metaData.putString("NPLegoIdConfigURL", idService.url("/config/quest"));
    }

    @After
    public void stopIdService() {
        // JUnit 4 runs a subclass's @After methods before its superclass's, so these servers stop
        // before the account server does.
        idService.stop();
        daum.stop();
    }

    private static int tag(NXToyRequestType type) {
        return type.getCode();
    }

    private static JsonObject result(GameActivity.EngineResult result) {
        return JsonParser.parseString(result.json).getAsJsonObject().getAsJsonObject("result");
    }

    /** Waits until a dialog of this class shows. */
    private <T extends DialogFragment> T awaitDialog(Class<T> type) {
        // Up to 2000 rounds of about 5 ms. A match must be exactly this class, not being removed,
        // and have a dialog that is showing. That way a dialog closing after a step, or an
        // instance of a subclass, is never returned.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (fragment.getClass() == type && !fragment.isRemoving() && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    return type.cast(fragment);
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View view(DialogFragment dialog, int id) {
        // The view is looked up in the dialog's window, so this only works once the dialog is
        // showing.
        return dialog.getDialog().findViewById(id);
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((NXEditText) view(dialog, id)).setText(text);
    }

    /** Step 1 of the email login: enters the address and goes on. */
    private void checkEmail(String email) {
        NPEmailLoginCheckDialog check = awaitDialog(NPEmailLoginCheckDialog.class);
        type(check, R.id.etEmailInput, email);
        view(check, R.id.btNext).performClick();
    }

    private long signUp(String email, String password) {
        // Type 4 opens the email flow. A new address leads to the sign-up dialog, and a successful
        // sign-up answers Login with the new account's npsn.
        NPAForUnreal.login(activity, 4);
        checkEmail(email);
        NPEmailSignUpDialog signUp = awaitDialog(NPEmailSignUpDialog.class);
        type(signUp, R.id.etPasswordInput, password);
        view(signUp, R.id.btSignUp).performClick();
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        return result(login).get("npsn").getAsLong();
    }

    @Test
    public void emailSignUpThenSignIn() {
        NPAForUnreal.login(activity, 4);
        NPEmailLoginCheckDialog check = awaitDialog(NPEmailLoginCheckDialog.class);
        type(check, R.id.etEmailInput, "not an address");
        view(check, R.id.btNext).performClick();
        // An address that does not parse keeps the check dialog open and makes its message area
        // visible.
        assertEquals(View.VISIBLE, view(check, R.id.tvMessageArea).getVisibility());
        // A new address goes to sign-up, where a short password is refused and back returns to
        // the check step with the address kept.
        checkEmail("new@example.com");
        NPEmailSignUpDialog signUp = awaitDialog(NPEmailSignUpDialog.class);
        // A 5-character password is refused; the 7-character one typed below is accepted.
        type(signUp, R.id.etPasswordInput, "12345");
        view(signUp, R.id.btSignUp).performClick();
        assertEquals(View.VISIBLE, view(signUp, R.id.tvMessageArea).getVisibility());
        view(signUp, R.id.backBtn).performClick();
        check = awaitDialog(NPEmailLoginCheckDialog.class);
        assertEquals("new@example.com", ((NXEditText) view(check, R.id.etEmailInput)).getText());
        // Next is clicked without retyping, because back kept the address in the field.
        view(check, R.id.btNext).performClick();
        signUp = awaitDialog(NPEmailSignUpDialog.class);
        type(signUp, R.id.etPasswordInput, "secret1");
        view(signUp, R.id.btSignUp).performClick();
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        long npsn = result(login).get("npsn").getAsLong();
        // After the email sign-up, the login type reads back as 4.
        assertEquals(4, NPAForUnreal.getLoginType());

        NPAForUnreal.getSnsUserInfo(4);
        GameActivity.EngineResult userInfo = awaitResult(tag(NXToyRequestType.GetSnsUserInfo));
        assertEquals("new@example.com", result(userInfo).get("email").getAsString());
        // For the email plugin, the user id is the account's npsn written as a string.
        assertEquals(String.valueOf(npsn), result(userInfo).get("id").getAsString());

        NPAForUnreal.getSnsConnectionStatus();
        // Connection status is keyed by the login type as a string. It is 0 while signed in and
        // 90200 after logout.
        assertEquals(0, result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus))).get("4").getAsInt());
        NPAForUnreal.logout();
        assertEquals(0, awaitResult(tag(NXToyRequestType.Logout)).errorCode);
        NPAForUnreal.getSnsConnectionStatus();
        assertEquals(90200, result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus))).get("4").getAsInt());

        // A known address goes to sign-in; a wrong password keeps the dialog open.
        NPAForUnreal.login(activity, 4);
        checkEmail("new@example.com");
        NPEmailLoginDialog signIn = awaitDialog(NPEmailLoginDialog.class);
        type(signIn, R.id.etPasswordInput, "wrong12");
        view(signIn, R.id.btSignIn).performClick();
        // The sign-in answer arrives later, so the loop idles until a toast exists, for up to 2000
        // rounds.
        for (int i = 0; i < 2000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        type(signIn, R.id.etPasswordInput, "secret1");
        view(signIn, R.id.btSignIn).performClick();
        login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(0, login.errorCode);
        // The corrected password signs in to the same npsn the sign-up created.
        assertEquals(npsn, result(login).get("npsn").getAsLong());

        NPAForUnreal.login(activity, 4);
        view(awaitDialog(NPEmailLoginCheckDialog.class), R.id.closeBtn).performClick();
        // Closing at the first step answers CODE_USER_CANCEL. The login type still reads 4 from
        // the earlier sign-in.
        assertEquals(NPAccount.CODE_USER_CANCEL, awaitResult(tag(NXToyRequestType.Login)).errorCode);
        assertEquals(4, NPAForUnreal.getLoginType());
    }

    @Test
    public void passwordResetLeadsBackToSignIn() {
        // Whether the account is still signed in, the next type 4 login starts again at the check
        // dialog, and the known address goes on to sign-in.
        long npsn = signUp("reset@example.com", "secret1");
        NPAForUnreal.login(activity, 4);
        checkEmail("reset@example.com");
        view(awaitDialog(NPEmailLoginDialog.class), R.id.tvResetPassword).performClick();
        NPEmailResetPasswordDialog reset = awaitDialog(NPEmailResetPasswordDialog.class);
        // An address that was never signed up shows a toast and keeps the reset dialog open, so
        // the same dialog is reused with the right address.
        type(reset, R.id.etEmailInput, "unknown@example.com");
        view(reset, R.id.btResetPasswd).performClick();
        for (int i = 0; i < 2000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertEquals("email not registered", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.etEmailInput, "reset@example.com");
        view(reset, R.id.btResetPasswd).performClick();
        view(awaitDialog(NPEmailResetPasswordSuccessDialog.class), R.id.btGoBack).performClick();
        // The success dialog's go-back button returns to sign-in. There the original password
        // still signs in to the same npsn.
        NPEmailLoginDialog signIn = awaitDialog(NPEmailLoginDialog.class);
        type(signIn, R.id.etPasswordInput, "secret1");
        view(signIn, R.id.btSignIn).performClick();
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(0, login.errorCode);
        assertEquals(npsn, result(login).get("npsn").getAsLong());
    }

    @Test
    public void npsnQueryStaysAQueryAfterBack() {
        long npsn = signUp("query@example.com", "secret1");
        final Bundle[] answer = new Bundle[1];
        // queryNpsn runs the same email dialogs but answers this listener rather than the engine.
        // The one-element array lets the anonymous listener hand its Bundle back to the test.
        new NPEmail(activity).queryNpsn(activity, new NPAuthListener() {
            @Override
            public void onResult(int code, String msg, Bundle data) {
                answer[0] = data;
            }
        });
        checkEmail("query@example.com");
        // Going back from sign-in and checking the address a second time must leave the call a
        // query: the answer below still carries the GetNPSN tag.
        view(awaitDialog(NPEmailLoginDialog.class), R.id.backBtn).performClick();
        checkEmail("query@example.com");
        NPEmailLoginDialog signIn = awaitDialog(NPEmailLoginDialog.class);
        type(signIn, R.id.etPasswordInput, "secret1");
        view(signIn, R.id.btSignIn).performClick();
        for (int i = 0; i < 2000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // The listener's Bundle holds the SDK result as a JSON string under toyresult, with its
        // own requestTag and result object.
        JsonObject toyResult = JsonParser.parseString(answer[0].getString("toyresult")).getAsJsonObject();
        assertEquals(NXToyRequestType.GetNPSN.getCode(), toyResult.get("requestTag").getAsInt());
        assertEquals(npsn, toyResult.getAsJsonObject("result").get("npsn").getAsLong());
    }

    @Test
    public void termsPageLoadsLinksItselfAndGoesBack() {
        NPAForUnreal.login(activity, 4);
        checkEmail("terms@example.com");
        // An app with no meta-data at all takes the locale's terms.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        view(awaitDialog(NPEmailSignUpDialog.class), R.id.tvTermsPolicy).performClick();
        NPEmailWebDialog web = awaitDialog(NPEmailWebDialog.class);
        WebView webView = (WebView) view(web, R.id.npcommon_webview);
        // The terms address still begins with the account server's URL, although the meta-data was
        // cleared above.
        assertEquals(server.getURL() + "/page/term/3", shadowOf(webView).getLastLoadedUrl());
        // The page's part: its link is followed and loads, after which back shows.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(webView).pushEntryToHistory(server.getURL() + "/page/term/3");
        shadowOf(webView).pushEntryToHistory(server.getURL() + "/page/term/3/more");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client loads the link itself and returns true. It sends an x-toy-locale header
        // holding the SDK locale code with underscores turned into hyphens; for example ko_KR
        // becomes ko-KR.
        assertTrue(client.shouldOverrideUrlLoading(webView, server.getURL() + "/page/term/3/more"));
        assertEquals(NPAccount.getInstance().getLocale().getLocaleCode().replace("_", "-"), shadowOf(webView).getLastAdditionalHttpHeaders().get("x-toy-locale"));
        shadowOf(Looper.getMainLooper()).idle();
        // With two history entries pushed, the back button becomes visible, and clicking it calls
        // goBack exactly once.
        assertEquals(View.VISIBLE, view(web, R.id.btnBack).getVisibility());
        view(web, R.id.btnBack).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    private WebView showDaumPage() {
        NPAForUnreal.login(activity, 5);
        // Type 5 shows NPDaumLoginWebDialog, and its web view is what the tests drive.
        return (WebView) view(awaitDialog(NPDaumLoginWebDialog.class), R.id.npcommon_webview);
    }

    /** The OAuth page's part: the user signs in on it and it sends the browser to the redirect address. */
    private static String signInToDaum(WebView webView, String user) throws IOException {
        // Posts user=<name> to the authorize URL the web view last loaded. Redirects are not
        // followed, so the Location header can be read and passed to the web view client as the
        // page's next navigation.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("user=" + user).getBytes("UTF-8"));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        return connection.getHeaderField("Location");
    }

    @Test
    public void daumLoginFromTheRedirect() throws IOException {
        WebView webView = showDaumPage();
        String url = shadowOf(webView).getLastLoadedUrl();
        // The authorize URL asks for a token directly (response_type=token) with the configured
        // client id. The redirect URI uses the scheme daum- followed by that id.
        assertTrue(url, url.startsWith(daum.getAuthorizeURL() + "?response_type=token&client_id=" + DAUM_CLIENT_ID));
        assertTrue(url, url.contains("redirect_uri=daum-" + DAUM_CLIENT_ID));
        String redirect = signInToDaum(webView, "kim");
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        assertEquals(5, NPAForUnreal.getLoginType());
        // The static OAuth handler is cleared once the login completes.
        assertEquals(null, NPDaum.mDaumOAuthLoginHandler);

        NPAForUnreal.getSnsTokenList();
        JsonObject tokens = result(awaitResult(tag(NXToyRequestType.GetSnsTokenList)));
        // The access token kept for type 5 is the one in the redirect's fragment. The trailing &
        // stops a token that is only a prefix of the real one from matching.
        assertTrue(redirect, redirect.contains("#access_token=" + tokens.getAsJsonObject("5").get("accessToken").getAsString() + "&"));
        // The account is the Daum user's: the user's id, whatever token signed in.
        NPAForUnreal.getSnsUserInfo(5);
        assertEquals(result(login).get("accountId"), result(awaitResult(tag(NXToyRequestType.GetSnsUserInfo))).get("id"));
        signInToDaum(showDaumPage(), "kim");
        // Signing in again as the same user returns the same npsn.
        assertEquals(result(login).get("npsn"), result(awaitResult(tag(NXToyRequestType.Login))).get("npsn"));

        webView = showDaumPage();
        // A redirect whose fragment carries an error answers NPDaum.CODE_LOGIN_FAILED, and the
        // error text appears in the answer's JSON.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "daum-" + DAUM_CLIENT_ID + "://oauth#error=access_denied");
        login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(NPDaum.CODE_LOGIN_FAILED, login.errorCode);
        assertTrue(login.json, login.json.contains("access_denied"));

        showDaumPage();
        view(awaitDialog(NPDaumLoginWebDialog.class), R.id.btnClose).performClick();
        // The close button answers CODE_USER_CANCEL; the login type stays at 5.
        assertEquals(NPAccount.CODE_USER_CANCEL, awaitResult(tag(NXToyRequestType.Login)).errorCode);
        assertEquals(5, NPAForUnreal.getLoginType());
    }

    @Test
    public void standInServiceLoginKeepsItsUser() {
        // Type 101 answers Login with no dialog in between.
        NPAForUnreal.login(activity, 101);
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        assertEquals(101, NPAForUnreal.getLoginType());
        NPAForUnreal.logout();
        assertEquals(0, awaitResult(tag(NXToyRequestType.Logout)).errorCode);
        NPAForUnreal.getSnsConnectionStatus();
        assertEquals(90200, result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus))).get("101").getAsInt());

        NPAForUnreal.login(activity, 101);
        GameActivity.EngineResult again = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(result(login).get("npsn"), result(again).get("npsn"));
        // A second login as 101 keeps the npsn but receives a different npToken.
        assertNotEquals(result(login).get("npToken"), result(again).get("npToken"));
    }

    @Test
    public void snsConnectStatusAndDisconnect() {
        NPAForUnreal.login(activity, 9999);
        // Type 9999 signs in without a dialog. Its npsn is the account that the email address and
        // type 102 are linked to below.
        long guest = result(awaitResult(tag(NXToyRequestType.Login))).get("npsn").getAsLong();
        // Linking email gives the address to the guest's account.
        NPAForUnreal.snsConnect(4);
        checkEmail("link@example.com");
        NPEmailSignUpDialog signUp = awaitDialog(NPEmailSignUpDialog.class);
        type(signUp, R.id.etPasswordInput, "secret1");
        view(signUp, R.id.btSignUp).performClick();
        assertEquals(0, awaitResult(tag(NXToyRequestType.SnsConnect)).errorCode);
        NPAForUnreal.getSnsUserInfo(4);
        // The email user id equals that earlier npsn, so the sign-up linked the address to the
        // existing account instead of creating a new one.
        assertEquals(String.valueOf(guest), result(awaitResult(tag(NXToyRequestType.GetSnsUserInfo))).get("id").getAsString());
        NPAForUnreal.snsConnect(102);
        assertEquals(0, awaitResult(tag(NXToyRequestType.SnsConnect)).errorCode);
        NPAForUnreal.getSnsConnectionStatus();
        JsonObject status = result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus)));
        assertEquals(0, status.get("102").getAsInt());
        // Type 102 reads 0 after the link, while 101, never connected in this test, reads 90200.
        assertEquals(90200, status.get("101").getAsInt());

        // The linked service now signs in to the guest's account; another account cannot take it.
        NPAForUnreal.login(activity, 102);
        JsonObject linked = result(awaitResult(tag(NXToyRequestType.Login)));
        assertEquals(guest, linked.get("npsn").getAsLong());
        // The answer's type field and the stored login type are both 102, even though the npsn is
        // the linked account's.
        assertEquals(102, linked.get("type").getAsInt());
        assertEquals(102, NPAForUnreal.getLoginType());
        NPAForUnreal.login(activity, 103);
        assertEquals(0, awaitResult(tag(NXToyRequestType.Login)).errorCode);
        NPAForUnreal.snsConnect(102);
        // Signed in through 103, connecting 102, which is already linked to another account,
        // answers 1201. resolveAlreadyLoginedUser then answers with the npsn of the account 102
        // belongs to.
        assertEquals(1201, awaitResult(tag(NXToyRequestType.SnsConnect)).errorCode);
        NPAForUnreal.resolveAlreadyLoginedUser();
        assertEquals(guest, result(awaitResult(tag(NXToyRequestType.ResolveAlreadyLoginedUser))).get("npsn").getAsLong());

        NPAForUnreal.login(activity, 9999);
        awaitResult(tag(NXToyRequestType.Login));
        NPAForUnreal.snsDisConnect(102);
        // Back on the 9999 account, disconnecting 102 succeeds once and the status returns to
        // 90200.
        assertEquals(0, awaitResult(tag(NXToyRequestType.SnsDisconnect)).errorCode);
        NPAForUnreal.getSnsConnectionStatus();
        assertEquals(90200, result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus))).get("102").getAsInt());
        NPAForUnreal.snsDisConnect(102);
        // A second disconnect answers 1208, and connecting type 9999 answers
        // CODE_NOT_SUPPORTED_LOGIN_TYPE.
        assertEquals(1208, awaitResult(tag(NXToyRequestType.SnsDisconnect)).errorCode);
        NPAForUnreal.snsConnect(9999);
        assertEquals(NPAccount.CODE_NOT_SUPPORTED_LOGIN_TYPE, awaitResult(tag(NXToyRequestType.SnsConnect)).errorCode);
    }

    @Test
    public void friendsOfTheService() {
        // Three friends of 103, only the first flagged true. The app filter returns only flagged
        // friends, while all returns every one.
        NPStandInAuthPlugin.addFriend(103, "friend-app", true);
        NPStandInAuthPlugin.addFriend(103, "friend-other", false);
        NPStandInAuthPlugin.addFriend(103, "friend-third", false);
        NPAForUnreal.getFriends(0, 103, "app");
        // Before any login of 103, getFriends answers 90200.
        assertEquals(90200, awaitResult(tag(NXToyRequestType.GetFriends)).errorCode);

        NPAForUnreal.login(activity, 103);
        awaitResult(tag(NXToyRequestType.Login));
        NPAForUnreal.getFriends(0, 103, "app");
        JsonObject page = result(awaitResult(tag(NXToyRequestType.GetFriends)));
        assertEquals("[\"friend-app\"]", page.get("friends").toString());
        assertFalse(page.get("hasNext").getAsBoolean());
        NPAForUnreal.getFriends(0, 103, "all");
        page = result(awaitResult(tag(NXToyRequestType.GetFriends)));
        // Pages hold two friends. Page 0 of all has two with hasNext true; page 1 has the third
        // alone.
        assertEquals(2, page.getAsJsonArray("friends").size());
        assertTrue(page.get("hasNext").getAsBoolean());
        NPAForUnreal.getFriends(1, 103, "all");
        assertEquals("[\"friend-third\"]", result(awaitResult(tag(NXToyRequestType.GetFriends))).get("friends").toString());
        NPAForUnreal.getFriends(0, 4, "all");
        // Asking for friends of type 4, which this test never signed in, answers 90200.
        assertEquals(90200, awaitResult(tag(NXToyRequestType.GetFriends)).errorCode);
    }

    private Intent legoIdPage() throws Exception {
        // Type 106 starts an activity rather than showing a dialog, so the loop polls for the
        // started intent for up to 2000 rounds.
        NPAForUnreal.login(activity, 106);
        Intent intent = null;
        for (int i = 0; i < 2000 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(5);
        }
        // Returns null if no activity started within the rounds.
        return intent;
    }

    @Test
    public void legoIdLoginThroughTheIdSdk() throws Exception {
        // Backing out of the login page is the user's cancel.
        Robolectric.buildActivity(LEGOSDKWebView.class, legoIdPage()).setup().get().onBackPressed();
        // Backing out answers 90201.
        assertEquals(90201, awaitResult(tag(NXToyRequestType.Login)).errorCode);
        Intent intent = legoIdPage();
        String page = intent.getStringExtra("path");
        // The intent's path extra is the ID service login page for the experience registered in
        // putMetaData.
        assertEquals(idService.url("/login?experience=kids"), page);
        LEGOSDKWebView view = Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get();
        // The login page's part: its form is sent and the session cookies kept, as the web view would.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("username=alice&password=secret".getBytes("UTF-8"));
        // The header key is read as Set-cookie, as it comes out of the connection's header map.
        // The cookies are stored against the page URL so the login can find the session.
        for (String cookie : connection.getHeaderFields().get("Set-cookie")) {
            CookieManager.getInstance().setCookie(page, cookie);
        }
        // The web view is the first child of the activity's content view. Calling onPageFinished
        // on its client is the step the Login answer follows from.
        WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        assertEquals(106, NPAForUnreal.getLoginType());

        NPAForUnreal.logout();
        assertEquals(0, awaitResult(tag(NXToyRequestType.Logout)).errorCode);
        NPAForUnreal.getSnsConnectionStatus();
        // After logout, type 106 also reads 90200.
        assertEquals(90200, result(awaitResult(tag(NXToyRequestType.GetSnsConnectionStatus))).get("106").getAsInt());
    }
}
