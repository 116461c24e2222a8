package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.push.local.NPNotificationData;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.npaccount.billing.NXPPaymentInfo;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.listener.NPRuntimePermissionListener;
import kr.co.callalin.npaccount.setting.NPOptions;
import kr.co.callalin.npaccount.stats.NPMapWrapper;
import kr.co.callalin.toy.api.result.model.NXToyTerm;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONObject;

/**
 * The account SDK's hub: one instance, made by the first getInstance with an Activity or Context,
 * through which the bridge and the SDK's dialogs reach every job.
 */
public class NPAccount {
	private static NPAccount instance;

	public String serviceID;

	private Context context;
	private final NXToyLocaleManager localeManager;
	private NPOptions options = new NPOptions();

	private NPAccount(Context context) {
		this.context = context.getApplicationContext();
		this.localeManager = NXToyLocaleManager.getInstance(this.context);
	}

	/**
	 * The instance an earlier call with an Activity or Context made; null before that.
	 */
	public static NPAccount getInstance() {
		return instance;
	}

	/**
	 * Makes the instance on the first call; later calls only refresh the stored context.
	 */
	public static synchronized NPAccount getInstance(Context context) {
		if (instance == null) {
			instance = new NPAccount(context);
		} else if (context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public static NPAccount getInstance(Activity activity) {
		return getInstance((Context) activity);
	}

	public static NPAccount getInstance(Activity activity, String serviceID) {
		NPAccount account = getInstance((Context) activity);
		account.serviceID = serviceID;
		return account;
	}

	public void setOptions(NPOptions options) {
		if (options != null) {
			this.options = options;
		}
	}

	public NPOptions getOptions() {
		return options;
	}

	/**
	 * A null country (an unknown code number) keeps the current one.
	 */
	public void setCountry(NXLocale.COUNTRY country) {
		localeManager.setCountry(country);
	}

	public NXLocale.COUNTRY getCountry() {
		return localeManager.getCountry();
	}

	public String getCountryLetterCode() {
		return getCountry().getCountryCode();
	}

	/**
	 * A null locale (an unknown code number) keeps the current one.
	 */
	public void setLocale(NXLocale.LOCALE locale) {
		localeManager.setLocale(locale);
	}

	public NXLocale.LOCALE getLocale() {
		return localeManager.getLocale();
	}

	// Account server, sessions and requests

	public void enterToy(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getServiceInfo(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public boolean isGlobal() { throw new UnsupportedOperationException("not yet implemented"); }
	public int getLoginType() { throw new UnsupportedOperationException("not yet implemented"); }
	public void login(Activity activity, int loginType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void logout(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void unregisterService(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void recoverUser(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void resolveAlreadyLoginedUser(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public boolean isAuthCrashError(int errorCode) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getUserInfo(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getCountryFromServer(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void loadLocatedCountry(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void setPushAgreement(int agree, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getPolicy(String kind, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void validatePolicy(int code, HashMap<String, Object> params, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void agree(Activity activity, List<NXToyTerm> terms, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Login plugins and social networks

	public void getSnsTokenList(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void snsConnect(Activity activity, int snsType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void snsDisconnect(Activity activity, int snsType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getSnsUserInfo(int snsType, Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getSnsConnectionStatus(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getFriends(int snsType, int nextPage, String filterType, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Web, board and terms dialogs, permissions

	public void showNotice(Activity activity, NPCloseListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showFAQ(Activity activity) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showHelpCenter(Activity activity, Map<String, String> params) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showWeb(Activity activity, String title, String url, String postData) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showEventWeb(Activity activity, String url) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showToday(Activity activity, int groupCode) { throw new UnsupportedOperationException("not yet implemented"); }
	public void webShop(Activity activity, int shopId, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showGameInfo(Activity activity) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showTermsOfAgree(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showTermsList(Activity activity, String title) { throw new UnsupportedOperationException("not yet implemented"); }
	public void requestPermissions(Activity activity, String[] permissions, int requestCode, String rationale, NPRuntimePermissionListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { throw new UnsupportedOperationException("not yet implemented"); }

	// Settings plate, backup, account menu, banners

	public void showPlate(Activity activity, int group, Map<String, String> params, NPPlateListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showPushNSmsSetting(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showDataBackup(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showDataRestore(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showAccountMenu(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showBanner(Activity activity, int groupCode, NPBannerListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showEndingBanner(Activity activity, NPEndingBannerListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showSettlementFund(Activity activity, String itemName, String itemPrice, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Push

	public void gcmInit(Activity activity, String senderID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void dispatchLocalPush(Activity activity, NPNotificationData data) { throw new UnsupportedOperationException("not yet implemented"); }
	public void cancelLocalPush(Activity activity, int notificationID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void cancelAllLocalPush(Activity activity) { throw new UnsupportedOperationException("not yet implemented"); }

	// Analytics

	public void mapInit(Activity activity, String config, String env) { NPMapWrapper.loggingStart(activity, config, env); }
	public void mapSetGlobalDefaultValues(JSONObject defaultValues) { NPMapWrapper.setGlobalDefaultValues(defaultValues); }
	public JSONObject mapGetGlobalDefaultValues() { return NPMapWrapper.getGlobalDefaultValues(); }
	public void mapReportCustomEvent(String eventType, JSONObject fields) { NPMapWrapper.reportCustomEvent(eventType, fields); }
	public void mapSetOptions(boolean loggingEnabled, String logLevel) { NPMapWrapper.setOptions(loggingEnabled, logLevel); }
	public void mapReportRevenueEvent(String productId, String displayPrice, String priceLocale, String receiptId, String storeId, String paymentType, JSONObject optionalParams) { NPMapWrapper.reportRevenueEvent(productId, displayPrice, priceLocale, receiptId, storeId, paymentType, optionalParams); }
	public String mapGetNexonDeviceId() { return NPMapWrapper.getNexonDeviceId(); }

	// Billing

	public void billingRequestProducts(List<String> productIds, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingPayment(NXPPaymentInfo paymentInfo, Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingFinish(String stampToken, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void billingRestore(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }

	// Game services, social-network events and sharing, capture, ad id, promotions

	public void connectGamePlatform(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void disconnectGamePlatform(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void logoutGamePlatform(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public boolean isEnableGamePlatform() { throw new UnsupportedOperationException("not yet implemented"); }
	public void showAchievement(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void setStepsAchievement(Activity activity, String achievementID, int steps) { throw new UnsupportedOperationException("not yet implemented"); }
	public void unlockAchievement(Activity activity, String achievementID) { throw new UnsupportedOperationException("not yet implemented"); }
	public void incrementAchievement(Activity activity, String achievementID, int increment) { throw new UnsupportedOperationException("not yet implemented"); }
	public void incrementAchievementImmediate(Activity activity, String achievementID, int increment, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void unlockAchievementImmediate(Activity activity, String achievementID, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void setStepsAchievementImmediate(Activity activity, String achievementID, int steps, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void loadAchievementData(Activity activity, boolean forceReload, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showAllLeaderBoard(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showLeaderBoard(Activity activity, String leaderBoardID, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void submitScore(Activity activity, String leaderBoardID, long score) { throw new UnsupportedOperationException("not yet implemented"); }
	public void submitScoreImmediate(Activity activity, String leaderBoardID, long score, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void loadCurrentPlayerLeaderboardScore(Activity activity, String leaderBoardID, int span, int leaderboardCollection, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getPlayerStats(boolean forceReload, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbActivateApp() { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbDeactivateApp() { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogPurchase(double purchaseAmount, String currency, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, double valueToSum) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbLogEvent(String eventName, double valueToSum, String jsonParams) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbShare(Activity activity, String title, String description, String contentUrl, String imageUrl, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbAppInvite(Activity activity, String appLinkUrl, String previewImageUrl, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void fbFetchDeferredAppLink(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void commonShare(Activity activity, String title, String content, String url) { throw new UnsupportedOperationException("not yet implemented"); }
	public void screenCapture(Activity activity, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getAdvertisingId(NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void getPromotion(Activity activity, String placementId, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
	public void showPromotion(Activity activity, String placementId, NPListener listener) { throw new UnsupportedOperationException("not yet implemented"); }
}
