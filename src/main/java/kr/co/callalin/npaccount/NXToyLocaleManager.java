package kr.co.callalin.npaccount;

import android.content.Context;

import kr.co.callalin.mdev.locale.NXLocale;

/**
 * Holds the country and locale that NPAccount sets and gives the SDK's strings. Null until
 * NPAccount creates it.
 */
public class NXToyLocaleManager {
	private static NXToyLocaleManager instance;

	private Context context;
	private NXLocale.COUNTRY country = NXLocale.COUNTRY.Korea;
	private NXLocale.LOCALE locale = NXLocale.LOCALE.KO_KR;

	private NXToyLocaleManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized NXToyLocaleManager getInstance(Context context) {
		if (instance == null) {
			instance = new NXToyLocaleManager(context);
		} else {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public static NXToyLocaleManager getInstance() {
		return instance;
	}

	public String getString(int resId) {
		return context.getString(resId);
	}

	public NXLocale.COUNTRY getCountry() {
		return country;
	}

	/**
	 * A null country (an unknown code number) keeps the current one.
	 */
	public void setCountry(NXLocale.COUNTRY country) {
		if (country != null) {
			this.country = country;
		}
	}

	public NXLocale.LOCALE getLocale() {
		return locale;
	}

	public void setLocale(NXLocale.LOCALE locale) {
		if (locale != null) {
			this.locale = locale;
		}
	}
}
