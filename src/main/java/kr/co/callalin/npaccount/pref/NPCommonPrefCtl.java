/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, and every setter
 * commits synchronously. getInstance(Context) makes a new shared instance whenever the given
 * application context differs from the stored one. getInstance() returns the last instance made,
 * which is null before any is made. The device id is a random UUID made on the first read and then
 * kept in the same file.
 */
package kr.co.callalin.npaccount.pref;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's saved settings: service info, push agreement and when the phone number was saved.
 * NPAccount creates it with a context; getInstance() returns that one.
 */
public class NPCommonPrefCtl {
	private static final String PREF_NAME = "NPCommonPref";
	private static final String KEY_SERVICE_CLIENT_ID = "serviceClientId";
	private static final String KEY_SERVICE_TITLE = "serviceTitle";
	private static final String KEY_PUSH_AGREE = "pushAgree";
	private static final String KEY_PHONE_NUMBER_SAVE_TIME = "phoneNumberSaveTime";
	private static final String KEY_DEVICE_ID = "deviceId";

	private static NPCommonPrefCtl instance;

	private final Context appContext;
	private final SharedPreferences pref;

	private NPCommonPrefCtl(Context appContext) {
		this.appContext = appContext;
		pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized NPCommonPrefCtl getInstance(Context context) {
		// The contexts are compared by identity, so a different application context object gets a
		// new instance bound to it.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new NPCommonPrefCtl(context.getApplicationContext());
		}
		return instance;
	}

	public static NPCommonPrefCtl getInstance() {
		return instance;
	}

	public String getServiceClientId() {
		// Null until set, unlike the title, which defaults to an empty string.
		return pref.getString(KEY_SERVICE_CLIENT_ID, null);
	}

	public void setServiceClientId(String serviceClientId) {
		// commit writes the value before returning, so it is stored once this call ends.
		pref.edit().putString(KEY_SERVICE_CLIENT_ID, serviceClientId).commit();
	}

	public String getServiceTitle() {
		return pref.getString(KEY_SERVICE_TITLE, "");
	}

	public void setServiceTitle(String serviceTitle) {
		pref.edit().putString(KEY_SERVICE_TITLE, serviceTitle).commit();
	}

	public int getPushAgree() {
		// 0 when never set.
		return pref.getInt(KEY_PUSH_AGREE, 0);
	}

	public void setPushAgree(int pushAgree) {
		pref.edit().putInt(KEY_PUSH_AGREE, pushAgree).commit();
	}

	public long getPhoneNumberSaveTime() {
		// 0 when no time was saved.
		return pref.getLong(KEY_PHONE_NUMBER_SAVE_TIME, 0);
	}

	public void setPhoneNumberSaveTime(long phoneNumberSaveTime) {
		pref.edit().putLong(KEY_PHONE_NUMBER_SAVE_TIME, phoneNumberSaveTime).commit();
	}

	/**
	 * This installation's id, made on first use; the server keeps one guest account per id.
	 */
	public synchronized String getDeviceId() {
		String deviceId = pref.getString(KEY_DEVICE_ID, null);
		// The method is synchronized so that two first calls on this instance can't each make and
		// store a different id.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			pref.edit().putString(KEY_DEVICE_ID, deviceId).commit();
		}
		return deviceId;
	}
}
