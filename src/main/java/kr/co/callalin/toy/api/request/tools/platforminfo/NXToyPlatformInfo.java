package kr.co.callalin.toy.api.request.tools.platforminfo;

import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * The platform values sent with requests; the locale is the one NPAccount keeps.
 */
public class NXToyPlatformInfo {
	private static final NXToyPlatformInfo defaultPlatformInfo = new NXToyPlatformInfo();

	public static NXToyPlatformInfo getDefaultPlatformInfo() {
		return defaultPlatformInfo;
	}

	public NXLocale.LOCALE getLocale() {
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		return localeManager == null ? NXLocale.LOCALE.KO_KR : localeManager.getLocale();
	}
}
