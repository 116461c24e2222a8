/*
 * Robolectric tests that drive the SDK's configuration, login, register, logout, current user,
 * cookie, legal page and parental gate jobs against an HTTP service started for each test,
 * recording every callback as one string in a Recorder. setUp clears four singletons by reflection
 * and resets the experience and cookies, so each test starts with no endpoints loaded. Most tests
 * first run configure, which fetches the app configuration and fills the endpoint tables; jobs
 * that run before that report not-ready errors. Some callbacks arrive later through the main
 * looper, so tests wait with Recorder.await, which idles the looper until the expected count is
 * reached and then asserts that exact count.
 */
package com.alnolin.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolin.android.sdk.activities.LEGOSDKParentalGate;
import com.alnolin.android.sdk.activities.LEGOSDKWebView;
import com.alnolin.android.sdk.core.ConnectionErrors;
import com.alnolin.android.sdk.core.CoreSettings;
import com.alnolin.android.sdk.core.LEGOSDKCom;
import com.alnolin.android.sdk.core.LegoAppConfiguratorEntries;
import com.alnolin.android.sdk.core.LegoIdEndpointEntries;
import com.alnolin.android.sdk.legal.Language;
import com.alnolin.android.sdk.legal.LegalPresenter;
import com.alnolin.android.sdk.legal.interfaces.ICookiePolicy;
import com.alnolin.android.sdk.legal.interfaces.IParentalGate;
import com.alnolin.android.sdk.legal.interfaces.IPrivacyPolicy;
import com.alnolin.android.sdk.legal.interfaces.ITermsOfUse;
import com.alnolin.android.sdk.legoid.AppConfigurator;
import com.alnolin.android.sdk.legoid.Cookies;
import com.alnolin.android.sdk.legoid.CurrentUser;
import com.alnolin.android.sdk.legoid.Interfaces.IAppConfigurator;
import com.alnolin.android.sdk.legoid.Interfaces.ICookies;
import com.alnolin.android.sdk.legoid.Interfaces.ICurrentUser;
import com.alnolin.android.sdk.legoid.Interfaces.ILogin;
import com.alnolin.android.sdk.legoid.Interfaces.ILogout;
import com.alnolin.android.sdk.legoid.Interfaces.IRegister;
import com.alnolin.android.sdk.legoid.Login;
import com.alnolin.android.sdk.legoid.Logout;
import com.alnolin.android.sdk.legoid.Register;
import com.alnolin.idservice.IdServiceStandIn;
import com.callalin.legoquestandcollect.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class IdSdkJobsTest {
    /**
     * Created in setUp and stopped in tearDown, so no test sees another's apps, accounts or
     * sessions.
     */
    private IdServiceStandIn service;
    /**
     * Built through setup() so it is resumed; the jobs start their views from it, and its shadow
     * records those starts.
     */
    private Activity activity;
    /**
     * Tests call clear() between phases so indexes and toString comparisons start from zero again.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Setting each static instance field to null drops state an earlier test loaded, such as
        // ready endpoints, which the not-ready tests depend on.
        for (Class<?> singleton : new Class<?>[] {CoreSettings.class, LegoAppConfiguratorEntries.class, LegoIdEndpointEntries.class, LEGOSDKCom.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // EXPERIENCE is a plain static outside those singletons, so it needs its own reset.
        CoreSettings.EXPERIENCE = "";
        // Session cookies from submitForm would otherwise carry into the next test.
        CookieManager.getInstance().removeAllCookie();
        service = new IdServiceStandIn();
        // App quest maps to experience kids, which the login and register URLs carry as a query
        // value.
        service.addApp("quest", "kids");
        // The one account that exists before any test registers another.
        service.addAccount("alice", "secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void configurationThenEndpoints() {
        // Configuration alone yields one configured event, yet endpoints are ready afterwards, so
        // the endpoint step runs inside the same job before the callback.
        new AppConfigurator(events, activity, service.url("/config/quest")).executeRequest();
        events.await(1);

        assertEquals("[configured]", events.toString());
        assertTrue(CoreSettings.getInstance().isEndpointReady());
        assertEquals("kids", CoreSettings.EXPERIENCE);
        // The login URL comes from the service's own answer, so it points back at the service.
        assertEquals(service.url("/login"), LegoIdEndpointEntries.getInstance().returnEntryFromResourcesHashMap("MobileLoginUrl"));
        assertEquals("SessionIdentity", LegoIdEndpointEntries.getInstance().returnEntryFromCookiesHashMap("SessionIdentityCookieName"));
    }

    @Test
    public void configurationFailures() {
        new AppConfigurator(events, activity, service.url("/config/unknown")).executeRequest();
        events.await(1);
        // A 404 for an unknown app reaches the request-failed callback with the HTTP status in its
        // message; only the prefix is checked.
        assertTrue(events.get(0), events.get(0).startsWith("requestFailed ResponseError AppConfigurator: Connection failure = HTTP 404"));

        // An empty body fails the configuration, and no endpoint step follows.
        events.clear();
        // This path serves no configuration, and the failure comes through the parse callback, not
        // the request-failed one.
        new AppConfigurator(events, activity, service.url("/logout")).executeRequest();
        events.await(1);
        assertEquals("[failed AppConfigurator: Could not parse string null]", events.toString());

        events.clear();
        AppConfigurator cancelled = new AppConfigurator(events, activity, service.url("/config/quest"));
        cancelled.executeRequest();
        // Cancelling right after starting gives exactly one cancelled event and no configured
        // event.
        cancelled.cancelRequest();
        events.await(1);
        assertEquals("[cancelled true]", events.toString());
        assertFalse(CoreSettings.getInstance().isEndpointReady());
    }

    @Test
    public void loginPresentsViewAndReportsCurrentUser() throws Exception {
        configure();
        new Login(activity, events).presentLogin();
        // presentLogin starts the web view activity from the caller's activity; the extras carry
        // the work key and the page path.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("login", intent.getStringExtra("workKey"));
        assertEquals(service.url("/login?experience=kids"), intent.getStringExtra("path"));

        // Launches the view from that intent, as the system would.
        LEGOSDKWebView view = Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get();
        WebView webView = webView(view);
        assertEquals(intent.getStringExtra("path"), shadowOf(webView).getLastLoadedUrl());
        // The form page itself sets no session: the view stays.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getStringExtra("path"));
        assertFalse(view.isFinishing());

        // Signs in outside the web view and stores the session cookies in CookieManager; the next
        // onPageFinished finds them and closes the view.
        submitForm(intent.getStringExtra("path"), "username=alice&password=secret");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getStringExtra("path"));
        assertTrue(view.isFinishing());
        // The login callback arrives after the view finishes, carrying the current user's JSON.
        events.await(1);
        assertTrue(events.get(0), events.get(0).startsWith("login {\"authenticated\":true,"));
        assertTrue(events.get(0), events.get(0).contains("\"username\":\"alice\""));
    }

    @Test
    public void loginMadeBeforeEndpointsReady() throws Exception {
        // Made before configure, so the same object can be reused once endpoints load.
        Login early = new Login(activity, events);
        early.presentLogin();
        // The not-ready error comes back synchronously, so no await is needed, and no activity
        // starts.
        assertEquals("[loginError ResponseError LEGODID Endpoint is not ready]", events.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the endpoints are ready, the same Login opens the login page.
        configure();
        early.presentLogin();
        assertEquals(service.url("/login?experience=kids"), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void registerPresentsViewAndReportsLoadErrors() throws Exception {
        Register early = new Register(activity, events);
        early.presentRegister();
        // Register reports not-ready as code 100 through its load-error callback, where Login uses
        // a ConnectionErrors value.
        assertEquals("[registerError 100 LEGOID Endpoint is not ready]", events.toString());

        // Once the endpoints are ready, the same Register opens the registration page.
        events.clear();
        configure();
        early.presentRegister();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("register", intent.getStringExtra("workKey"));
        String path = intent.getStringExtra("path");
        assertEquals(service.url("/register?experience=kids"), path);

        LEGOSDKWebView failing = Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get();
        WebView webView = webView(failing);
        // A failed page load with WebViewClient error -2 is reported with its description and
        // closes the view.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed", path);
        assertEquals("[registerError -2 host lookup failed]", events.toString());
        assertTrue(failing.isFinishing());
        // A second view from the same intent, closed with back, reports registerCancelled.
        Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get().onBackPressed();
        assertEquals("[registerError -2 host lookup failed, registerCancelled]", events.toString());

        LEGOSDKWebView view = Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get();
        webView = webView(view);
        assertEquals(path, shadowOf(webView).getLastLoadedUrl());
        // Posting the form registers a new account, and the service sets its session cookies.
        submitForm(path, "username=bob&password=pw");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, path);
        assertTrue(view.isFinishing());
        // CurrentUser reads those cookies; await(3) counts the load error, the cancel and this
        // result.
        new CurrentUser(events, activity).executeRequest();
        events.await(3);
        assertTrue(events.get(2), events.get(2).contains("\"username\":\"bob\""));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        // Made before configure, so it has no URL and fails at once.
        Logout early = new Logout(activity, events);
        early.executeRequest();
        events.await(1);
        assertEquals("[logoutFailed ConnectionError No url to request]", events.toString());

        events.clear();
        configure();
        // Signs the known account in so logout has a session to end.
        submitForm(service.url("/login"), "username=alice&password=secret");
        Logout cancelled = new Logout(activity, events);
        cancelled.executeRequest();
        cancelled.cancelRequest();
        events.await(1);
        // Once the endpoints are ready, the same Logout ends the session.
        early.executeRequest();
        // Waits for both the cancel and the successful logout.
        events.await(2);
        assertEquals("[logoutCancelled true, logout true]", events.toString());

        // The service cleared the identity cookie to an empty value: no user any more.
        new CurrentUser(events, activity).executeRequest();
        events.await(3);
        // Index 2 follows the two logout events.
        assertEquals("currentUser {\"authenticated\":false}", events.get(2));
    }

    @Test
    public void currentUserReadsIdentityAndVersionCookies() throws Exception {
        configure();
        String endpoint = service.url("/currentuser");
        submitForm(service.url("/login"), "username=alice&password=secret");
        String session = CookieManager.getInstance().getCookie(endpoint);
        // Pulls out just the identity cookie so later jars can hold it alone or with a version
        // cookie.
        Matcher identity = Pattern.compile("SessionIdentity=[-0-9a-f]+").matcher(session);
        assertTrue(identity.find());
        // Each cookie set stands alone: the whole session, the identity with a version cookie named
        // exactly as configured, the identity without a version, no names known.
        String[] jars = {session, identity.group() + "; SessionVersion=1", identity.group(), "Other=1", null};
        for (int i = 0; i < jars.length; i++) {
            // Clears before each jar so cookies from the previous round don't mix in.
            CookieManager.getInstance().removeAllCookie();
            // A null jar stands for no cookies at all.
            for (String cookie : jars[i] == null ? new String[0] : jars[i].split(";")) {
                // trim drops the space left after each split semicolon.
                CookieManager.getInstance().setCookie(endpoint, cookie.trim());
            }
            new CurrentUser(events, activity).executeRequest();
            // Each round adds one result, so waiting for i + 1 events keeps them in jar order.
            events.await(i + 1);
        }
        assertTrue(events.get(0), events.get(0).startsWith("currentUser {\"authenticated\":true,"));
        // The identity with SessionVersion=1 reads the same as the full session.
        assertEquals(events.get(0), events.get(1));
        // Jars 2, 3 and 4 all read as signed out, so the identity cookie without a matching
        // version is not enough.
        assertEquals("currentUser {\"authenticated\":false}", events.get(2));
        assertEquals(events.get(2), events.get(3));
        assertEquals(events.get(2), events.get(4));
    }

    @Test
    public void cookiesReadAndDeleted() throws Exception {
        // Before configure no cookie names are known; getAll reports noCookies synchronously, as
        // it does again after configure with no session.
        new Cookies(events).getAll();
        configure();
        new Cookies(events).getAll();
        submitForm(service.url("/login"), "username=alice&password=secret");
        new Cookies(events).getAll();
        assertEquals("noCookies", events.get(0));
        assertEquals("noCookies", events.get(1));
        // Each cookie must stand as a whole entry, preceded by a space or semicolon and followed
        // by a semicolon or the end; the space after the cookies prefix lets the first one match.
        for (String cookie : new String[] {"LID1=[-0-9a-f]+", "SessionIdentity=[-0-9a-f]+", "SessionVersion1=1"}) {
            assertTrue(events.get(2), Pattern.compile("[ ;]" + cookie + "(;|$)").matcher(events.get(2)).find());
        }

        // deleteAll is static and takes a Context; afterwards getAll reports noCookies again.
        Cookies.deleteAll(activity);
        new Cookies(events).getAll();
        assertEquals("noCookies", events.get(3));
    }

    @Test
    public void legalPagesOpenWithWorkKeyAndLanguage() {
        // The legal base URL is read from the app's meta-data, so the test writes it into the
        // shadow package info.
        Bundle metaData = new Bundle();
        metaData.putString("com.alnolin.android.sdk.LegalUrl", service.url("/legal"));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // Language DE becomes each intent's language extra and the de segment of each page path.
        LegalPresenter presenter = new LegalPresenter(activity, Language.DE);

        presenter.presentPrivacyPolicy(events);
        presenter.presentCookiePolicy(events);
        presenter.presentTermsOfUseForLEGOApps(events);
        // Keys are checked in reverse of the presenting order, since getNextStartedActivity
        // returns the latest start first here.
        for (String workKey : new String[] {"TermsOfUseForLEGOApps", "cookiePolicy", "privacyPolicy"}) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(workKey, intent.getStringExtra("workKey"));
            assertEquals(Language.DE, intent.getSerializableExtra("language"));
            LEGOSDKWebView view = Robolectric.buildActivity(LEGOSDKWebView.class, intent).setup().get();
            // The path is the legal base, the work key and the language code, for example
            // /legal/privacyPolicy/de.
            assertEquals(service.url("/legal/" + workKey + "/de"), shadowOf(webView(view)).getLastLoadedUrl());
            // Legal pages stay open after loading.
            assertFalse(view.isFinishing());
        }
    }

    @Test
    public void parentalGateOpensAndChecksTheAnswer() {
        new LegalPresenter(activity, Language.EN).presentParentalGate(events);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The gate is its own activity and gets no extras.
        assertEquals(LEGOSDKParentalGate.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getExtras());

        // Runs once with the right product and once with that product plus one.
        for (boolean right : new boolean[] {true, false}) {
            LEGOSDKParentalGate gate = Robolectric.buildActivity(LEGOSDKParentalGate.class, intent).setup().get();
            // Reads both factors from the question text; 7 times 8 would give the answer 56.
            Matcher numbers = Pattern.compile("(\\d+) times (\\d+)").matcher(((TextView) gate.findViewById(R.id.legosdk_gate_question)).getText());
            assertTrue(numbers.find());
            int answer = Integer.parseInt(numbers.group(1)) * Integer.parseInt(numbers.group(2));
            ((EditText) gate.findViewById(R.id.legosdk_gate_answer)).setText(String.valueOf(right ? answer : answer + 1));
            gate.findViewById(R.id.legosdk_gate_ok).performClick();
            assertTrue(gate.isFinishing());
            // A right answer finishes with RESULT_OK, a wrong one with RESULT_CANCELED, and each
            // reports a gate event.
            assertEquals(right ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        }
        // Back on a third gate counts as failed, giving the second gate false.
        Robolectric.buildActivity(LEGOSDKParentalGate.class, intent).setup().get().onBackPressed();
        assertEquals("[gate true, gate false, gate false]", events.toString());
    }

    /**
     * Runs configuration and waits for its event, then removes that event so the caller's indexes
     * skip it.
     */
    private void configure() {
        // Counting from the current size lets configure run after earlier events, as in the
        // register and logout tests.
        int before = events.size();
        new AppConfigurator(events, activity, service.url("/config/quest")).executeRequest();
        events.await(before + 1);
        // remove by index drops exactly the configured event.
        events.remove(before);
    }

    /** Plays the page's part: submits its form and keeps the cookies the answer sets, as the web view would. */
    static void submitForm(String pageUrl, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Reading the status sends the request; anything but 200 fails the test.
        assertEquals(200, connection.getResponseCode());
        // Each cookie the answer sets is stored under the page URL, so later CookieManager reads
        // for that host see the session.
        for (String cookie : connection.getHeaderFields().get("Set-cookie")) {
            CookieManager.getInstance().setCookie(pageUrl, cookie);
        }
        connection.disconnect();
    }

    private static WebView webView(Activity view) {
        // The content view's first child is the WebView, which tests use to drive its client.
        return (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every callback the SDK makes, as text. */
    static class Recorder extends ArrayList<String> implements IAppConfigurator, ILogin, ILogout, IRegister, ICookies,
            ICurrentUser, IPrivacyPolicy, ICookiePolicy, ITermsOfUse, IParentalGate {
        /**
         * Polls up to 500 times with 10 ms sleeps, about five seconds at most, and then asserts
         * the exact count, so extra events fail too.
         */
        void await(int count) {
            for (int i = 0; i < 500 && size() < count; i++) {
                // Runs tasks posted to the main looper, so callbacks waiting there are delivered.
                shadowOf(Looper.getMainLooper()).idle();
                if (size() < count) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt becomes a test failure rather than being dropped.
                        throw new AssertionError(e);
                    }
                }
            }
            // The recorded events serve as the failure message when the count differs.
            assertEquals(toString(), count, size());
        }

        /**
         * Each callback adds one line, a short prefix then its arguments, which the tests compare
         * as text.
         */
        public void onApConfiguratorComplete() { add("configured"); }
        public void onAppConfiguratorFailed(String errorMsg) { add("failed " + errorMsg); }
        public void onAppConfiguratorRequestFailed(ConnectionErrors error, String errorMsg) { add("requestFailed " + error + " " + errorMsg); }
        /**
         * The boxed Boolean prints as true or false in the event text.
         */
        public void onAppConfiguratorRequestCancelled(Boolean cancelled) { add("cancelled " + cancelled); }
        public void onLEGOIdLoginComplete(String userID) { add("login " + userID); }
        public void onLEGOIdLoginConnectionError(ConnectionErrors error, String description) { add("loginError " + error + " " + description); }
        public void onLEGOIdLoginCancelled() { add("loginCancelled"); }
        public void onParentalGateResult(boolean passed) { add("gate " + passed); }
        public void onLEGOIdLogOutComplete(boolean loggedOut) { add("logout " + loggedOut); }
        public void onLEGOIdLogOutRequestFailed(ConnectionErrors error, String description) { add("logoutFailed " + error + " " + description); }
        public void onLEGOIdLogOutRequestCancelled(boolean cancelled) { add("logoutCancelled " + cancelled); }
        public void onLEGOIdRegisterLoadUrlErrorReceived(int errorCode, String description) { add("registerError " + errorCode + " " + description); }
        public void onLEGOIdRegisterCancelled() { add("registerCancelled"); }
        public void onLEGOIdCookiesNoCookieValue() { add("noCookies"); }
        public void onLEGOICookiesComplete(String cookies) { add("cookies " + cookies); }
        public void onCurrentUserRequestComplete(String userID) { add("currentUser " + userID); }
        public void onCurrentUserRequestFailed(ConnectionErrors error, String description) { add("currentUserFailed " + error + " " + description); }
        public void onCurrentUserRequestCancelled(Boolean cancelled) { add("currentUserCancelled " + cancelled); }
    }
}
