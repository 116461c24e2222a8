/*
 * Drives the account bridge's dialogs under Robolectric: migration code backup and restore, the
 * account menu, banners, the ending banner, the settlement notice, the plate menu and the push and
 * SMS settings screen. Each test calls a bridge method and finds the dialog it shows, either by
 * fragment tag or as Robolectric's latest dialog. It clicks views by resource id, then reads the
 * engine result reported under the request type's code through awaitResult. The activity, server
 * and awaitResult come from BridgeTestBase. The wait helpers here poll up to 2000 turns, each
 * running the main looper and sleeping 5 ms, so a missing dialog fails after at least about 10 s
 * instead of hanging.
 */
package kr.co.callalin.npaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;
import com.epicgames.ue4.GameActivity;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NPAccountMenuGenerateCodeDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NPAccountMenuLinkDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NPAccountMenuMessageDialog;
import kr.co.callalin.toy.android.ui.auth.accountmenu.NPAccountMenuSelectPlatformDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreConfirmDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataTransferMessageDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.session.NXToySession;

public class PlateTest extends BridgeTestBase {

    /**
     * Engine results are keyed by the request type's numeric code.
     */
    private static int tag(NXToyRequestType type) {
        return type.getCode();
    }

    /**
     * Reads a string under "result" in the engine result's JSON, and throws if "result" or the key
     * is absent.
     */
    private static String field(GameActivity.EngineResult result, String name) {
        return JsonParser.parseString(result.json).getAsJsonObject().getAsJsonObject("result").get(name).getAsString();
    }

    private long loginGuest() {
        // Login type 9999 is what the restore test later expects getLoginType to return; the NPSN
        // of the new session is returned for comparison.
        NPAForUnreal.login(activity, 9999);
        GameActivity.EngineResult login = awaitResult(tag(NXToyRequestType.Login));
        // The result's JSON is the assertion message, so a failed login shows the server's reply.
        assertEquals(login.json, 0, login.errorCode);
        return session().getNpsn();
    }

    private NXToySession session() {
        return NXToySessionManager.getInstance(activity).getSession();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        // Runs the main looper, then sleeps so background threads can post work; an interrupt
        // becomes an unchecked exception, so callers need no throws clause.
        idle();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the showing dialog fragment with this tag. */
    private DialogFragment awaitFragment(String fragmentTag) {
        for (int i = 0; i < 2000; i++) {
            pause();
            DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(fragmentTag);
            // Requires the dialog to be showing, not just the fragment added, so later clicks
            // reach a live view.
            if (fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()) {
                return fragment;
            }
        }
        throw new AssertionError("no dialog " + fragmentTag);
    }

    /** Waits for the latest shown dialog to be of this class. */
    private <T extends Dialog> T awaitDialog(Class<T> type) {
        for (int i = 0; i < 2000; i++) {
            pause();
            // Only the latest dialog is checked, so a dialog shown over the wanted one hides it
            // from this wait.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + ", latest " + ShadowDialog.getLatestDialog());
    }

    private static String text(Dialog dialog, int id) {
        // The view under this id must be a TextView, or the cast throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String backupCode() {
        // Opens backup, reads the token as displayed, spaces included, then closes it and checks
        // that closing reports 90104.
        NPAForUnreal.showDataBackup();
        Dialog backup = awaitFragment(NPDataBackupDialog.TAG).getDialog();
        String shown = text(backup, R.id.mgToken);
        backup.findViewById(R.id.closeBtn).performClick();
        assertEquals(90104, awaitResult(tag(NXToyRequestType.DataBackup)).errorCode);
        return shown;
    }

    @Test
    public void backupShowsTokenInFoursAndCloseReportsCancel() {
        // Without a session the server refuses the token.
        NPAForUnreal.showDataBackup();
        // 5001 is what the server returns here when there is no session.
        assertEquals(5001, awaitResult(tag(NXToyRequestType.DataBackup)).errorCode);

        loginGuest();
        // Sixteen characters shown in four groups of four, separated by single spaces.
        assertTrue(backupCode().matches("[A-Z0-9]{4} [A-Z0-9]{4} [A-Z0-9]{4} [A-Z0-9]{4}"));
    }

    private void enterCode(Dialog restore, String code) {
        int[] ids = {R.id.dataRestoreInputCodeA, R.id.dataRestoreInputCodeB, R.id.dataRestoreInputCodeC, R.id.dataRestoreInputCodeD};
        for (int i = 0; i < ids.length; i++) {
            // Splits the code into chunks of four, one per field; Math.min keeps short codes in
            // range, so "ABCD" fills field A and gives empty strings to B, C and D.
            int start = Math.min(code.length(), i * 4);
            ((EditText) restore.findViewById(ids[i])).setText(code.substring(start, Math.min(code.length(), start + 4)));
        }
        restore.findViewById(R.id.dataRestoreCodeLoginBtn).performClick();
    }

    /** Confirms the message shown and returns its text. */
    private String confirmMessage(int errorCode) {
        DialogFragment message = awaitFragment(NPDataTransferMessageDialog.TAG);
        // The message fragment carries the error code it was opened for in its arguments.
        assertEquals(errorCode, message.getArguments().getInt(NPDataTransferMessageDialog.KEY_ERROR_CODE));
        String text = text(message.getDialog(), R.id.errorText);
        message.getDialog().findViewById(R.id.singleBtn).performClick();
        // Runs the dismissal posted by the click before the next step looks for dialogs.
        idle();
        return text;
    }

    @Test
    public void restoreRejectsShortAndBadCodesThenRestoresSession() {
        long npsn = loginGuest();
        String code = backupCode().replace(" ", "");
        // Another device's guest restores the code: it is logged out and takes the first account.
        activity.getSharedPreferences("NPCommonPref", 0).edit().remove("deviceId").commit();
        long otherNpsn = loginGuest();
        assertTrue(otherNpsn != npsn);

        NPAForUnreal.showDataRestore();
        Dialog restore = awaitFragment(NPDataRestoreDialog.TAG).getDialog();
        enterCode(restore, "ABCD");
        // A four-character code is refused before any restore, with 90103 and the fail-code string
        // resource.
        assertEquals(activity.getString(R.string.npres_restore_fail_code), confirmMessage(90103));
        enterCode(restore, "ab-c");
        // Typing "ab-c" leaves field A empty, and submitting still reports 90103.
        assertEquals("", ((EditText) restore.findViewById(R.id.dataRestoreInputCodeA)).getText().toString());
        confirmMessage(90103);
        enterCode(restore, "AAAABBBBCCCCDDDD");
        // A well-formed code unknown to the server shows the server's own text under 1206, and the
        // restore dialog stays open for another try.
        assertEquals("invalid migration token", confirmMessage(1206));
        assertTrue(restore.isShowing());

        // The real code typed in lower case is still accepted and leads to the confirm step.
        enterCode(restore, code.toLowerCase());
        Dialog confirm = awaitFragment(NPDataRestoreConfirmDialog.TAG).getDialog();
        // The second button of the confirm dialog goes ahead with the restore.
        confirm.findViewById(R.id.doubleBtn_second).performClick();
        assertEquals(activity.getString(R.string.npres_restore_restore_success), confirmMessage(0));
        assertEquals(0, awaitResult(tag(NXToyRequestType.DataRestore)).errorCode);
        assertFalse(restore.isShowing());
        // After restoring, the session belongs to the first account and the login type is still
        // 9999.
        assertEquals(npsn, session().getNpsn());
        assertEquals(9999, NPAccount.getInstance().getLoginType());

        NPAForUnreal.showDataRestore();
        awaitFragment(NPDataRestoreDialog.TAG).getDialog().findViewById(R.id.closeBtn).performClick();
        // Closing the restore dialog without a code reports 90105.
        assertEquals(90105, awaitResult(tag(NXToyRequestType.DataRestore)).errorCode);
    }

    @Test
    public void accountMenuAndroidIsUnsupportedAndIosShowsCode() {
        loginGuest();
        NPAForUnreal.showAccountMenu(activity);
        awaitDialog(NPAccountMenuLinkDialog.class).findViewById(R.id.closeBtn).performClick();
        // Closing the first menu screen reports a user cancel under the token request type.
        assertEquals(NPAccount.CODE_USER_CANCEL, awaitResult(tag(NXToyRequestType.CreateMGTokenForGcid)).errorCode);

        NPAForUnreal.showAccountMenu(activity);
        awaitDialog(NPAccountMenuLinkDialog.class).findViewById(R.id.account_menu_add_device_btn).performClick();
        // Choosing the Android target shows a message saying that platform cannot be selected.
        awaitDialog(NPAccountMenuSelectPlatformDialog.class).findViewById(R.id.account_menu_select_android_link_other_device_btn).performClick();
        NPAccountMenuMessageDialog message = awaitDialog(NPAccountMenuMessageDialog.class);
        assertEquals(activity.getString(R.string.npres_account_menu_link_other_device_os_select_fail), text(message, R.id.account_menu_message));

        // Back returns to platform selection, now titled with the add-device label.
        message.findViewById(R.id.backBtn).performClick();
        Dialog select = awaitDialog(NPAccountMenuSelectPlatformDialog.class);
        assertEquals(activity.getString(R.string.npres_account_menu_add_device_btn), text(select, R.id.title));
        select.findViewById(R.id.account_menu_select_ios_link_other_device_btn).performClick();
        NPAccountMenuGenerateCodeDialog generate = awaitDialog(NPAccountMenuGenerateCodeDialog.class);
        String code = text(generate, R.id.account_menu_generate_code);
        // This code is sixteen characters with no spaces, unlike the grouped backup token.
        assertTrue(code, code.matches("[A-Z0-9]{16}"));
        generate.findViewById(R.id.closeBtn).performClick();
        GameActivity.EngineResult result = awaitResult(tag(NXToyRequestType.CreateMGTokenForGcid));
        assertEquals(0, result.errorCode);
        // The same code comes back to the engine as mgToken once the dialog closes.
        assertEquals(code, field(result, "mgToken"));
    }

    @Test
    public void accountMenuShowsServerError() {
        // With no login the token request fails: the generate dialog shows the server's message,
        // and back reports 5001.
        NPAForUnreal.showAccountMenu(activity);
        awaitDialog(NPAccountMenuLinkDialog.class).findViewById(R.id.account_menu_add_device_btn).performClick();
        awaitDialog(NPAccountMenuSelectPlatformDialog.class).findViewById(R.id.account_menu_select_ios_link_other_device_btn).performClick();
        NPAccountMenuGenerateCodeDialog generate = awaitDialog(NPAccountMenuGenerateCodeDialog.class);
        assertEquals("invalid token", text(generate, R.id.account_menu_generate_code_desc));
        generate.onBackPressed();
        assertEquals(5001, awaitResult(tag(NXToyRequestType.CreateMGTokenForGcid)).errorCode);
    }

    @Test
    public void bannerClickDismissAndFailure() {
        // Two banners in group 7; the first one added is the one displayed.
        server.addBanner(7, "Summer event", "event://summer");
        server.addBanner(7, "Second", "event://second");
        NPAForUnreal.showBanner(activity, 7);
        Dialog banner = awaitDialog(Dialog.class);
        assertEquals("Summer event", text(banner, R.id.banner_content));
        banner.findViewById(R.id.banner_content).performClick();
        // Clicking the content sends its landInfo to the engine and dismisses the banner.
        assertEquals("event://summer", field(awaitResult(tag(NXToyRequestType.BannerClick)), "landInfo"));
        assertFalse(banner.isShowing());

        NPAForUnreal.showBanner(activity, 7);
        banner = awaitDialog(Dialog.class);
        banner.findViewById(R.id.banner_close_btn).performClick();
        assertEquals(0, awaitResult(tag(NXToyRequestType.BannerClosed)).errorCode);

        NPAForUnreal.showBanner(activity, 8);
        // A group with no banners reports CODE_NO_BANNER under GetBannerList without showing a
        // dialog.
        assertEquals(NPAccount.CODE_NO_BANNER, awaitResult(tag(NXToyRequestType.GetBannerList)).errorCode);
        server.stop();
        NPAForUnreal.showBanner(activity, 7);
        // With the server stopped, fetching the list reports 9000.
        assertEquals(9000, awaitResult(tag(NXToyRequestType.GetBannerList)).errorCode);
    }

    @Test
    public void endingBannerExitAndClose() {
        NPAForUnreal.showEndingBanner();
        // Before any banner is added to the ending group, the call reports no banner.
        assertEquals(NPAccount.CODE_NO_BANNER, awaitResult(tag(NXToyRequestType.GetBannerList)).errorCode);

        server.addBanner(NPAccount.ENDING_BANNER_GROUP_CODE, "See you", "event://bye");
        NPAForUnreal.showEndingBanner();
        // The exit button and back report under different request types, EndingBannerExit and
        // EndingBannerClosed.
        awaitDialog(Dialog.class).findViewById(R.id.banner_exit_btn).performClick();
        assertEquals(0, awaitResult(tag(NXToyRequestType.EndingBannerExit)).errorCode);

        NPAForUnreal.showEndingBanner();
        awaitDialog(Dialog.class).onBackPressed();
        assertEquals(0, awaitResult(tag(NXToyRequestType.EndingBannerClosed)).errorCode);
    }

    @Test
    public void settlementConfirmAndCancel() {
        NPAForUnreal.showSettlementFund("Gold x100", "$0.99");
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(notice).getMessage().toString();
        // The notice text includes both the item name and the price passed in.
        assertTrue(message, message.contains("Gold x100") && message.contains("$0.99"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, awaitResult(tag(NXToyRequestType.SettlementFund)).errorCode);

        NPAForUnreal.showSettlementFund("Gold x100", "$0.99");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button reports a user cancel, while the positive one reports 0.
        assertEquals(NPAccount.CODE_USER_CANCEL, awaitResult(tag(NXToyRequestType.SettlementFund)).errorCode);
    }
    @Test
    public void plateRowsOpenTheirDialogsAndResultsArrive() {
        loginGuest();
        // Mask 0 shows all nine rows, and the JSON title replaces the default heading.
        NPAForUnreal.showPlate(0, "{\"title\":\"My settings\"}");
        Dialog plate = awaitDialog(Dialog.class);
        assertEquals("My settings", text(plate, R.id.title));
        ViewGroup rows = (ViewGroup) plate.findViewById(R.id.plate_items);
        assertEquals(9, rows.getChildCount());
        ((ViewGroup) rows.getChildAt(3)).getChildAt(0).performClick();
        awaitFragment(NPDataBackupDialog.TAG).getDialog().findViewById(R.id.closeBtn).performClick();
        assertEquals(90104, awaitResult(tag(NXToyRequestType.DataBackup)).errorCode);
        assertTrue(plate.isShowing());
        // The forum has no other way in.
        ((ViewGroup) rows.getChildAt(8)).getChildAt(0).performClick();
        WebView forum = (WebView) awaitFragment(NPForumDialog.TAG).getDialog().findViewById(R.id.npcommon_webview);
        // The forum loads a URL ending with a /forum redirect.
        assertTrue(forum.getUrl(), forum.getUrl().endsWith("&redirect_uri=/forum"));

        // A bit per row: user info and restore only.
        NPAForUnreal.showPlate(1 | 1 << 4, null);
        // 1 | 1 << 4 is 17, setting bits 0 and 4, so two rows appear: user info first, then
        // restore.
        plate = awaitDialog(Dialog.class);
        rows = (ViewGroup) plate.findViewById(R.id.plate_items);
        assertEquals(2, rows.getChildCount());
        assertEquals(activity.getString(R.string.npres_data_restore_title), text((ViewGroup) rows.getChildAt(1), 0));
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        Dialog userInfo = awaitFragment(NPUserInfoDialog.TAG).getDialog();
        // The user info screen shows the guest login text after loginGuest.
        assertEquals(activity.getString(R.string.nplogin_login_text_msg_guest), text(userInfo, R.id.login_text));
    }

    private static String text(ViewGroup row, int index) {
        // Child index selects within one row; the child there must be a TextView.
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    private Dialog showPushSetting() {
        // enterToy must finish before the settings screen opens; its result is awaited but not
        // checked.
        NPAForUnreal.enterToy(activity);
        awaitResult(tag(NXToyRequestType.EnterToy));
        NPAForUnreal.showPushNSmsSetting();
        return awaitFragment(NPPushSettingDialog.TAG).getDialog();
    }

    private static int icon(Dialog dialog, int id) {
        // Uses the resource id Robolectric recorded when the drawable was created, so the icon can
        // be compared with a drawable id.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void awaitVisible(Dialog dialog, int id) {
        // After the view turns visible, no NPLoadingDialog may still be showing, which shows
        // loading has finished.
        for (int i = 0; i < 2000 && dialog.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            pause();
        }
        assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof NPLoadingDialog && shown.isShowing());
        }
    }

    private static AlertDialog awaitAlert() {
        for (int i = 0; i < 2000; i++) {
            pause();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // A null or already dismissed alert keeps the wait going.
            if (alert != null && alert.isShowing()) {
                return alert;
            }
        }
        throw new AssertionError("no alert");
    }

    private static void confirmAlert() {
        awaitAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive click posted, such as a permission request or a server call.
        idle();
    }

    @Test
    public void pushToggleFlipsStoredValueAndIcon() {
        loginGuest();
        // With the server's policy list emptied, the SMS row stays hidden and only the push row
        // shows.
        server.policies.clear();
        Dialog setting = showPushSetting();
        assertEquals(activity.getString(R.string.npres_plate_push_setting), text(setting, R.id.title));
        awaitVisible(setting, R.id.pushset_layout);
        assertEquals(View.GONE, setting.findViewById(R.id.phoneset_layout).getVisibility());
        assertEquals(R.drawable.check_n, icon(setting, R.id.push_set_on_off));
        assertEquals(48, setting.findViewById(R.id.push_set_on_off).getWidth());

        // Each tap asks for confirmation first; once confirmed it sends OnPush and stores 1, and
        // the next one sends OffPush and stores 0, with the icon following each time.
        setting.findViewById(R.id.push_set_on_off).performClick();
        confirmAlert();
        assertEquals(0, awaitResult(tag(NXToyRequestType.OnPush)).errorCode);
        assertEquals(1, NPCommonPrefCtl.getInstance().getPushAgree());
        assertEquals(R.drawable.check_t, icon(setting, R.id.push_set_on_off));

        setting.findViewById(R.id.push_set_on_off).performClick();
        confirmAlert();
        assertEquals(0, awaitResult(tag(NXToyRequestType.OffPush)).errorCode);
        assertEquals(0, NPCommonPrefCtl.getInstance().getPushAgree());
        assertEquals(R.drawable.check_n, icon(setting, R.id.push_set_on_off));
    }

    /** Confirms the rationale and answers the system's permission request. */
    private void answerPermission(int grant) {
        // The rationale alert must be confirmed before the system request is recorded.
        confirmAlert();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, permissions[0]);
        // Builds the result intent of a permission request, with the permission names and one
        // result per name as extras.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant});
        // The next started activity is the permission request, so its intent links the answer to
        // that request.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void smsRowShownByPolicyAndConsentToggles() {
        // Granting the phone permissions and setting a line number lets the screen read a phone
        // number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        loginGuest();
        Dialog setting = showPushSetting();
        // Opening the settings screen asks for the phone-state permission before showing rows.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        awaitVisible(setting, R.id.phoneset_layout);
        assertEquals(R.drawable.check_n, icon(setting, R.id.phone_set_on_off));

        // Turning consent on takes a confirm, a second permission grant and another confirm, after
        // which ValidatePolicy succeeds, the icon switches on and a save time is stored.
        setting.findViewById(R.id.phone_set_on_off).performClick();
        confirmAlert();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        confirmAlert();
        assertEquals(0, awaitResult(tag(NXToyRequestType.ValidatePolicy)).errorCode);
        assertEquals(R.drawable.check_t, icon(setting, R.id.phone_set_on_off));
        assertTrue(NPCommonPrefCtl.getInstance().getPhoneNumberSaveTime() > 0);

        // Within a day of a change, a tap only tells the change is under way.
        setting.findViewById(R.id.phone_set_on_off).performClick();
        assertEquals(activity.getString(R.string.npres_phone_collect_on_working), ((TextView) shadowOf(awaitAlert()).getView()).getText().toString());
    }

    @Test
    public void smsRowHiddenWhenPermissionDeniedOrPolicyCheckFails() {
        loginGuest();
        Dialog setting = showPushSetting();
        // On denial a further alert appears; after confirming it the push row shows and the SMS
        // row stays hidden.
        answerPermission(PackageManager.PERMISSION_DENIED);
        confirmAlert();
        awaitVisible(setting, R.id.pushset_layout);
        assertEquals(View.GONE, setting.findViewById(R.id.phoneset_layout).getVisibility());
        setting.findViewById(R.id.closeBtn).performClick();

        // The consent check fails: the loading dialog still closes and the push row shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        NPAForUnreal.showPushNSmsSetting();
        setting = awaitFragment(NPPushSettingDialog.TAG).getDialog();
        // Waits for the rationale alert so the screen has opened before the server goes down.
        awaitAlert();
        // Stopping the server now makes the consent check after the grant fail.
        server.stop();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        awaitVisible(setting, R.id.pushset_layout);
        assertEquals(View.GONE, setting.findViewById(R.id.phoneset_layout).getVisibility());
    }
}
