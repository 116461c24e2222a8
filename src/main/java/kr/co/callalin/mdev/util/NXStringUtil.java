/*
 * String checks where null and empty count alike; isValidEmail rejects both before applying the
 * address pattern.
 */
package kr.co.callalin.mdev.util;

import java.util.regex.Pattern;

public class NXStringUtil {
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotNull(String str) {
		return !isNull(str);
	}

	public static boolean isValidEmail(String email) {
		return isNotNull(email) && EMAIL_PATTERN.matcher(email).matches();
	}
}
