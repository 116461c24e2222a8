/*
 * Two enums pair each country or locale code with the number used for it across the native
 * boundary, and two lookups turn a number back into its constant. The numbers 1 to 8 line up
 * between COUNTRY and LOCALE, so the same number picks e.g. Korea and KO_KR.
 */
package kr.co.callalin.mdev.locale;

/**
 * Countries and locales the SDK knows, each with the code number the native side passes.
 */
public class NXLocale {

	public enum COUNTRY {
		Korea("KR", 1),
		Japan("JP", 2),
		UnitedStates("US", 3),
		China("CN", 4),
		Taiwan("TW", 5),
		Thailand("TH", 6),
		Germany("DE", 7),
		France("FR", 8);

		/**
		 * ISO 3166 two-letter codes, e.g. "JP".
		 */
		private final String countryCode;
		private final int countryCodeNumber;

		COUNTRY(String countryCode, int countryCodeNumber) {
			this.countryCode = countryCode;
			this.countryCodeNumber = countryCodeNumber;
		}

		public String getCountryCode() {
			return countryCode;
		}

		public int getCountryCodeNumber() {
			return countryCodeNumber;
		}
	}

	public enum LOCALE {
		KO_KR("ko_KR", 1),
		JA_JP("ja_JP", 2),
		EN_US("en_US", 3),
		ZH_CN("zh_CN", 4),
		ZH_TW("zh_TW", 5),
		TH_TH("th_TH", 6),
		DE_DE("de_DE", 7),
		FR_FR("fr_FR", 8);

		/**
		 * In language_COUNTRY form, e.g. "ko_KR".
		 */
		private final String localeCode;
		private final int localeCodeNumber;

		LOCALE(String localeCode, int localeCodeNumber) {
			this.localeCode = localeCode;
			this.localeCodeNumber = localeCodeNumber;
		}

		public String getLocaleCode() {
			return localeCode;
		}

		public int getLocaleCodeNumber() {
			return localeCodeNumber;
		}
	}

	/**
	 * Null for a number no country has.
	 */
	public static COUNTRY getCountryFromCodeNumber(int codeNumber) {
		// A linear scan of values(): 3 gives UnitedStates, while 0 or 9 give null.
		for (COUNTRY country : COUNTRY.values()) {
			if (country.getCountryCodeNumber() == codeNumber) {
				return country;
			}
		}
		return null;
	}

	/**
	 * Null for a number no locale has.
	 */
	public static LOCALE getLocaleFromCodeNumber(int codeNumber) {
		// The same scan over the locales: 6 gives TH_TH.
		for (LOCALE locale : LOCALE.values()) {
			if (locale.getLocaleCodeNumber() == codeNumber) {
				return locale;
			}
		}
		return null;
	}
}
