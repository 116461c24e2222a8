/*
 * Drives the NPAForUnreal account bridge end to end against the server inherited from
 * BridgeTestBase, and picks each answer out with awaitResult by the request type's integer code.
 * Most tests first sign in as a guest with login type 9999 through loginGuest, which fails the
 * test unless the error code is 0. They then check the session through NXToySessionManager or the
 * preference store NPCommonPrefCtl. Answers are JSON strings parsed with Gson, while the typed
 * policy calls go through NPAccount and a Results collector.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.npaccount.R;
import com.epicgames.ue4.GameActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.session.NXToySession;
import toyserver.AccountServer;

public class AccountTest extends BridgeTestBase {

    /**
     * Engine results are matched to requests by this integer code.
     */
    private static int tag(NXToyRequestType type) {
        return type.getCode();
    }

    private static JsonObject json(GameActivity.EngineResult result) {
        return JsonParser.parseString(result.json).getAsJsonObject();
    }

    /**
     * Signs in with login type 9999 and returns the raw result, using the JSON as the failure
     * message when the error code is not 0.
     */
    private GameActivity.EngineResult loginGuest() {
        NPAForUnreal.login(activity, 9999);
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        assertEquals(login.json, 0, login.errorCode);
        return login;
    }

    /**
     * Looks the session up on every call, so assertions see whatever the last request left behind.
     */
    private NXToySession session() {
        return NXToySessionManager.getInstance(activity).getSession();
    }

    @Test
    public void enterToyLoadsServiceInfoAndRefreshesSavedSession() {
        // Before any login, enterToy stores the server's client id and title and marks the account
        // as global.
        NPAForUnreal.enterToy(activity);
        assertEquals(0, awaitResult(tag(NXToyRequestType.EnterToy)).errorCode);
        assertEquals(server.clientId, NPCommonPrefCtl.getInstance().getServiceClientId());
        assertEquals(server.title, NPCommonPrefCtl.getInstance().getServiceTitle());
        assertTrue(NPAccount.getInstance().isGlobal());

        // Entering again with a saved session refreshes it, so the token changes.
        loginGuest();
        String token = session().getNptoken();
        NPAForUnreal.enterToy(activity);
        assertEquals(0, awaitResult(tag(NXToyRequestType.EnterToy)).errorCode);
        assertNotEquals(token, session().getNptoken());
    }

    @Test
    public void guestLoginUserInfoAndLogout() {
        // -1 is the login type while nobody is signed in, and logout returns it to -1.
        assertEquals(-1, NPAForUnreal.getLoginType());
        long npsn = json(loginGuest()).getAsJsonObject("result").get("npsn").getAsLong();
        assertEquals(9999, NPAForUnreal.getLoginType());

        NPAForUnreal.getUserInfo(activity);
        GameActivity.EngineResult userInfo = awaitResult(tag(NXToyRequestType.GetUserInfo));
        assertEquals(0, userInfo.errorCode);
        assertEquals(npsn, json(userInfo).getAsJsonObject("result").get("npsn").getAsLong());

        NPAForUnreal.logout();
        assertEquals(0, awaitResult(tag(NXToyRequestType.Logout)).errorCode);
        assertEquals(-1, NPAForUnreal.getLoginType());

        // The same device signs in to the same guest account again.
        assertEquals(npsn, json(loginGuest()).getAsJsonObject("result").get("npsn").getAsLong());
    }

    @Test
    public void loginSelectionListsServerTypesAndTapLogsIn() {
        // Login type 0 opens a selection dialog with one button for each membership type the
        // server lists.
        NPAForUnreal.login(activity, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = awaitDialog();
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.midContainer);
        assertEquals(server.membershipList.size(), buttons.getChildCount());

        // Closing the dialog answers the Login request with CODE_USER_CANCEL.
        dialog.findViewById(R.id.closeBtn).performClick();
        assertEquals(NPAccount.CODE_USER_CANCEL, awaitResult(tag(NXToyRequestType.Login)).errorCode);

        NPAForUnreal.login(activity, 0);
        dialog = awaitDialog();
        buttons = (ViewGroup) dialog.findViewById(R.id.midContainer);
        // Each button carries its login type as an Integer tag. Clicking the button tagged 9999
        // signs in and dismisses the dialog.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (Integer.valueOf(9999).equals(button.getTag())) {
                button.performClick();
            }
        }
        assertEquals(0, awaitResult(tag(NXToyRequestType.Login)).errorCode);
        assertEquals(9999, NPAForUnreal.getLoginType());
        assertFalse(dialog.isShowing());
    }

    /**
     * Polls because the dialog appears only after login has returned. Each of up to 2000 rounds
     * idles the main looper and then sleeps 5 ms, so the wait gives up after about 10 seconds plus
     * idle time.
     */
    private Dialog awaitDialog() {
        for (int i = 0; i < 2000; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void unsupportedLoginTypeAnswersAnError() {
        // Login type 7 is unsupported and answers CODE_NOT_SUPPORTED_LOGIN_TYPE.
        NPAForUnreal.login(activity, 7);
        assertEquals(NPAccount.CODE_NOT_SUPPORTED_LOGIN_TYPE, awaitResult(tag(NXToyRequestType.Login)).errorCode);
    }

    @Test
    public void pushAgreementOnAndOff() {
        loginGuest();
        // Agreement 1 sends OnPush. Its result carries a 14-character createdAt, and both the
        // local preference and the server's record switch to agreed.
        NPAForUnreal.setPushAgreement(1);
        GameActivity.EngineResult on = awaitResult(tag(NXToyRequestType.OnPush));
        assertEquals(0, on.errorCode);
        assertEquals(14, json(on).getAsJsonObject("result").get("createdAt").getAsString().length());
        assertEquals(1, NPCommonPrefCtl.getInstance().getPushAgree());
        assertTrue(server.isPushAgreed(session().getNpsn()));

        // Agreement 0 sends OffPush and clears both.
        NPAForUnreal.setPushAgreement(0);
        assertEquals(0, awaitResult(tag(NXToyRequestType.OffPush)).errorCode);
        assertEquals(0, NPCommonPrefCtl.getInstance().getPushAgree());
        assertFalse(server.isPushAgreed(session().getNpsn()));
    }

    @Test
    public void policyAndPhoneConsent() {
        Results results = new Results();
        NPAccount account = NPAccount.getInstance();
        // Without a session the answer is an error, still of the typed class with its result.
        account.getPolicy("terms", results);
        NXToyPolicyResult refused = (NXToyPolicyResult) results.await();
        assertEquals(5001, refused.errorCode);
        assertTrue(refused.result.policy == null);

        loginGuest();
        account.getPolicy("terms", results);
        NXToyPolicyResult policy = (NXToyPolicyResult) results.await();
        // After login, the first terms policy is the phone-number collection consent.
        assertEquals(AccountServer.POLICY_COLLECTION_PHONE_NUMBER, policy.result.policy.get(0).code);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("phone", "01012345678");
        // Each step pairs a method with the code it must produce: get before consent gives 2505,
        // put records consent as 2501, a second get sees 2501, and delete goes back to 2505. The
        // params map is reused, so only the method changes between steps.
        for (String[] step : new String[][] {{"get", "2505"}, {"put", "2501"}, {"get", "2501"}, {"delete", "2505"}}) {
            params.put("method", step[0]);
            account.validatePolicy(AccountServer.POLICY_COLLECTION_PHONE_NUMBER, params, results);
            NXToyValidatePolicyResult validate = (NXToyValidatePolicyResult) results.await();
            assertEquals(0, validate.errorCode);
            assertEquals(step[0], Integer.parseInt(step[1]), validate.result.code);
        }
    }

    @Test
    public void expiredTokenIsRefreshedAndRetried() {
        loginGuest();
        String token = session().getNptoken();
        // With the token expired, GetUserInfo refreshes it and retries, so the call still succeeds
        // and the session holds a new token.
        server.expireToken(token);
        NPAForUnreal.getUserInfo(activity);
        assertEquals(0, awaitResult(tag(NXToyRequestType.GetUserInfo)).errorCode);
        assertNotEquals(token, session().getNptoken());

        // A refresh the server refuses passes the original error on.
        server.expireToken(session().getNptoken());
        // Changing the session's npsn to 1 is what gets the refresh refused in this case.
        session().setNpsn(1);
        NPAForUnreal.getUserInfo(activity);
        assertEquals(5002, awaitResult(tag(NXToyRequestType.GetUserInfo)).errorCode);

        // A retry that is still refused after a good refresh passes its error on, once.
        loginGuest();
        // With tokensIssuedExpired set, the token from the refresh is refused as well.
        server.tokensIssuedExpired = true;
        server.expireToken(session().getNptoken());
        NPAForUnreal.getUserInfo(activity);
        assertEquals(5002, awaitResult(tag(NXToyRequestType.GetUserInfo)).errorCode);
    }

    @Test
    public void unregisterRecoverAndConflicts() {
        loginGuest();
        // After unregistering, GetUserInfo answers 1205 until recoverUser succeeds.
        NPAForUnreal.unregisterService();
        assertEquals(0, awaitResult(tag(NXToyRequestType.Unregister)).errorCode);
        NPAForUnreal.getUserInfo(activity);
        assertEquals(1205, awaitResult(tag(NXToyRequestType.GetUserInfo)).errorCode);
        NPAForUnreal.recoverUser();
        assertEquals(0, awaitResult(tag(NXToyRequestType.RecoverUser)).errorCode);

        // In this state resolveAlreadyLoginedUser answers 1204.
        NPAForUnreal.resolveAlreadyLoginedUser();
        assertEquals(1204, awaitResult(tag(NXToyRequestType.ResolveAlreadyLoginedUser)).errorCode);

        // 1201 and 1301 count as auth-crash errors, and 5002 does not.
        assertTrue(NPAForUnreal.isAuthCrashError(1201));
        assertTrue(NPAForUnreal.isAuthCrashError(1301));
        assertFalse(NPAForUnreal.isAuthCrashError(5002));
    }

    @Test
    public void countryFromServerAndLocated() {
        // After setLocale(2), the located country is JP. getCountryFromServer runs after
        // loginGuest and also reports JP.
        NPAForUnreal.setLocale(2);
        NPAForUnreal.loadLocatedCountry();
        assertEquals("JP", json(awaitResult(tag(NXToyRequestType.LoadLocatedCountry))).getAsJsonObject("result").get("country").getAsString());
        loginGuest();
        NPAForUnreal.getCountryFromServer();
        assertEquals("JP", json(awaitResult(tag(NXToyRequestType.GetCountry))).getAsJsonObject("result").get("country").getAsString());
    }
}
