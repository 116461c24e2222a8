/*
 * Writes debug, info and error text to the platform log under a single tag; String.valueOf makes a
 * null message the text "null".
 */
package kr.co.callalin.mdev.log;

import android.util.Log;

public class NXLog {
	private static final String TAG = "NXLog";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
