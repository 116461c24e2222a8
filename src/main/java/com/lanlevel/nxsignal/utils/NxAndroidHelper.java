package com.lanlevel.nxsignal.utils;

import android.app.Activity;
import android.os.Build;

import com.lanlevel.nxsignal.NxSignalOptions;

/**
 * Holds what NxSignal.start was given (the activity, the API key and the options) and the device
 * facts the generated values need. The options are never null: before start a default object is
 * held, so logging works from the first call.
 */
public class NxAndroidHelper {

    private static NxAndroidHelper sharedInstance = null;

    private Activity mainActivity;
    private String apiKey;
    private NxSignalOptions options = new NxSignalOptions();

    public static synchronized NxAndroidHelper getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxAndroidHelper();
        }
        return sharedInstance;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public NxSignalOptions getOptions() {
        return options;
    }

    public void setOptions(NxSignalOptions options) {
        if (options != null) {
            this.options = options;
        }
    }

    public String getDeviceMake() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getOSPlatform() {
        return "android";
    }

    public String getOSName() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
