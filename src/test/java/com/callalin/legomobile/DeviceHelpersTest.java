/*
 * Checks, under Robolectric's simulated device, that the manifest meta-data lookup, the APK path
 * and native library path helpers, and the two network helpers return the platform's own values.
 * Each helper also falls back to a fixed default when the context is null or the data is missing.
 */
package com.callalin.legomobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void metaValueFromManifest() {
        Bundle metaData = new Bundle();
        metaData.putString("SomeKey", "some value");
        // The meta-data is written straight into the package manager's stored package info, so the
        // helper reads it as if it came from the manifest.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        assertEquals("some value", Common.getMetaValueFromManifest(context, "SomeKey"));
        // The two fallbacks differ: a missing key yields an empty string, while a null context
        // yields "-1".
        assertEquals("", Common.getMetaValueFromManifest(context, "MissingKey"));
        assertEquals("-1", Common.getMetaValueFromManifest(null, "SomeKey"));
    }

    @Test
    public void apkAndLibraryPaths() {
        assertEquals(context.getPackageCodePath(), Common.getApkPath(context));
        assertEquals(context.getApplicationInfo().nativeLibraryDir, Common.getApplicationLibPath(context));
        // With a null context, both path helpers return an empty string rather than throwing.
        assertEquals("", Common.getApkPath(null));
        assertEquals("", Common.getApplicationLibPath(null));
    }

    @Test
    public void networkConnectedAndNone() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default shadow has an active network, so the interface helper returns that network's
        // type constant.
        assertTrue(Network.isNetworkConnected(context));
        assertEquals(connectivityManager.getActiveNetworkInfo().getType(), Network.getNetworkInterface(context));

        // Clearing the active network info makes the connection check false and the interface
        // helper return -1.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(Network.isNetworkConnected(context));
        assertEquals(-1, Network.getNetworkInterface(context));
    }
}
