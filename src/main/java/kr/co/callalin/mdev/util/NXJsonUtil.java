/*
 * One shared Gson turns JSON text into the given class and any object into JSON; null text gives
 * null.
 */
package kr.co.callalin.mdev.util;

import com.google.gson.Gson;

public class NXJsonUtil {
	private static final Gson gson = new Gson();

	public static <T> T fromObject(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static String toJsonString(Object object) {
		return gson.toJson(object);
	}
}
