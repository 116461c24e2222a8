/*
 * Lists the server jobs, each with a numeric code that NXToyRequest.exec copies into every
 * result's requestTag. NXToyRequest posts to getServerURL() plus /api/ plus the constant's name,
 * so the name, not the code, is the request path, and renaming a constant changes the address it
 * calls. The server URL is one static value shared by all types and read on every send.
 */
package kr.co.callalin.toy.api.request;

/**
 * Every job's request tag. Codes are unique; 4 is the login family, which the email flows use
 * as a literal.
 */
public enum NXToyRequestType {
	EnterToy(1),
	GetServiceInfo(2),
	GetUserInfo(3),
	Login(4),
	Logout(5),
	CreateNPToken(6),
	GetNPSN(7),
	Unregister(8),
	RecoverUser(9),
	ResolveAlreadyLoginedUser(10),
	GetCountry(11),
	LoadLocatedCountry(12),
	GetEmailUserInfo(20),
	EmailAccountSignUp(21),
	EmailAccountResetPassword(22),
	GetTerms(30),
	GetTermsList(31),
	AgreeTerms(32),
	ShowNotice(40),
	WebShop(41),
	BannerClick(50),
	BannerClosed(51),
	EndingBannerExit(52),
	EndingBannerClick(53),
	EndingBannerClosed(54),
	OnPush(60),
	OffPush(61),
	GetPolicy(62),
	ValidatePolicy(63),
	RecvRemoteNotification(64),
	DataBackup(70),
	DataRestore(71),
	Migration(72),
	ValidateMGToken(73),
	CreateMGToken(74),
	CreateMGTokenForGcid(75),
	RequestPermissions(80),
	GetBannerList(600),
	SettlementFund(601),
	RegisterPushToken(701),
	BillingRequestProducts(900),
	BillingPayment(901),
	BillingFinish(902),
	BillingRestore(903),
	ConnectGamePlatform(1101),
	DisconnectGamePlatform(1102),
	LogoutGamePlatform(1103),
	ShowAchievement(1104),
	IncrementAchievementImmediate(1105),
	UnlockAchievementImmediate(1106),
	SetStepsAchievementImmediate(1107),
	LoadAchievementData(1108),
	ShowAllLeaderBoard(1109),
	ShowLeaderBoard(1110),
	SubmitScoreImmediate(1111),
	LoadCurrentPlayerLeaderboardScore(1112),
	GetPlayerStats(1113),
	FbShare(1120),
	FbAppInvite(1121),
	FbFetchDeferredAppLink(1122),
	ScreenCapture(1130),
	GetAdvertisingId(1131),
	GetPromotion(1132),
	ShowPromotion(1133),
	/**
	 * The 400s are declared after the 1100s, so values() order is not code order.
	 */
	CheckEmailAccount(401),
	EmailAccountLogin(402),
	GetSnsTokenList(403),
	SnsConnect(404),
	SnsDisconnect(405),
	GetSnsUserInfo(406),
	GetSnsConnectionStatus(407),
	GetFriends(408);

	/**
	 * Shared by every type; until setServerURL runs, built URLs carry only their path part.
	 */
	private static String serverURL = "";

	private final int code;

	NXToyRequestType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The account server's address, no trailing slash; NPAccount sets it from the manifest.
	 */
	public static void setServerURL(String url) {
		serverURL = url;
	}

	public static String getServerURL() {
		return serverURL;
	}

	/**
	 * Built on each call, so it follows later setServerURL changes.
	 */
	public static String getPageServerURL() {
		return serverURL + "/page";
	}

	public static String getWebShopPageServerURL() {
		return serverURL + "/shop";
	}
}
