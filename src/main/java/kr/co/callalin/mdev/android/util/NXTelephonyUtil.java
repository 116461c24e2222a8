package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import kr.co.callalin.mdev.log.NXLog;

public class NXTelephonyUtil {

	/**
	 * The line-1 number of the SIM; null without the phone permission or a telephony service, and
	 * null or "" when the SIM does not hold it.
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}
		try {
			return telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			NXLog.error("getPhoneNumber " + e);
			return null;
		}
	}
}
