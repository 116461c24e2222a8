/*
 * Asks ConnectivityManager about the active network, either as a connected flag or as its type
 * constant. Both methods break out of a do/while(false) block on a null context or a missing
 * service. They then return their starting default, which is false or -1.
 */
package com.callalin.legomobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Network {
    private static String TAG = "Lego Mobile";
    
    /**
     * True only when an active network exists and is connected or still connecting, so a link that
     * is still being set up already counts as connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        
        do {
            if (context == null) {
                Log.d(TAG, "Context is null.");
                break;
            }
            
            // check network connection
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( connectivityManager == null ) {
                Log.d( TAG, "Couldn't get connectivity manager.");
                break;
            }
            
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        } while (false);
        
        return result;
    }
    
    /**
     * Returns the getType() value of the active network. Returns -1 when the context, the
     * connectivity manager or an active network is missing, so callers must check for -1 before
     * using the value as a type.
     */
    public static int getNetworkInterface(Context context) {
        int result = -1;
        
        do {
            if (context == null) {
                Log.d(TAG, "Context is null.");
                break;
            }
            
            // check network connection
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( connectivityManager == null ) {
                Log.d(TAG, "Couldn't get connectivity manager.");
                break;
            }
            
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if ( activeNetworkInfo == null ) {
                Log.d(TAG, "No active network.") ;
                break;
            }
            
            result = activeNetworkInfo.getType();
        } while (false);
        
        return result;
    }
}
