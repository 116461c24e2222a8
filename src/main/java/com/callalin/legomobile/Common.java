/*
 * Static helpers that read values from the running app's package: a string from the manifest
 * meta-data bundle, the APK path and the native library folder. Each method uses a do/while(false)
 * block so that a null Context can break straight to the single return. Failures are logged under
 * one tag, and the methods hand back a value instead of throwing.
 */
package com.callalin.legomobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class Common {
    private static String TAG = "Lego Mobile";
    
    /**
     * Returns the meta-data string stored under metaDataName, with a different fallback for each
     * cause. A null context, or an app that has no meta-data bundle, gives "-1". A missing key, a
     * non-string value or a lookup that threw leaves result null, which becomes "". For example, a
     * key absent from the manifest makes getString return null, and the method returns "".
     */
    public static String getMetaValueFromManifest(Context context, String metaDataName) {
        String result = null;
        
        do {
            if (context == null) {
                Log.d(TAG, "Context is null.");
                result = "-1";
                break;
            }
            
            try {
                String packageName = context.getPackageName();
                ApplicationInfo app = context.getPackageManager().getApplicationInfo( packageName, PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                
                if (bundle == null) {
                    Log.d(TAG, "Bundle is null.");
                    result = "-1";
                    break;
                }
                else {
                    result = bundle.getString(metaDataName);
                }
            }
            catch ( Exception e) {
                Log.d( TAG, e.toString());
            }
            
            if ( result == null ){
            	Log.d(TAG, "Could not find metadata of key " + metaDataName + " in manifest");
            	
            	result = "";
            }
        } while (false);
        
        return result;
    }
    
    /**
     * Returns the path of the installed APK, or "" for a null context. If getPackageCodePath
     * throws, result stays null and null is returned.
     */
    public static String getApkPath(Context context) {
        String result = null;
        
        do {
            if (context == null) {
                Log.d(TAG, "Context is null.");
                result = "";
                break;
            }
            else {
                try {
                    result = context.getPackageCodePath();
                }
                catch ( Exception e) {
                    Log.d( TAG, e.toString());
                }
            }
        } while (false);
        
        return result;
    }
    
    /**
     * Returns the directory that holds the app's native libraries, or "" for a null context. If
     * the lookup throws, null is returned.
     */
    public static String getApplicationLibPath(Context context) {
        String result = null;
        
        do {
            if (context == null) {
                Log.d(TAG, "Context is null.");
                result = "";
                break;
            }
            else {
                try {
                    result = context.getApplicationInfo().nativeLibraryDir;
                }
                catch ( Exception e) {
                    Log.d( TAG, e.toString());
                }
            }
        } while (false);
        
        return result;
    }
}
