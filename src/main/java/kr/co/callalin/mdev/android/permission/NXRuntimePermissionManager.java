/*
 * Keeps one pending listener per request code. requestPermissions stores the listener before
 * asking, and onRequestPermissionsResult removes and calls it, so each stored listener fires at
 * most once and only if the Activity forwards the system's answer. A second request with the same
 * code before the first is answered replaces the first listener, which then never fires. The map
 * is guarded by its own lock, and the singleton is made lazily under the class lock.
 */
package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.mdev.log.NXLog;

/**
 * Asks for runtime permissions and keeps each request's listener by its request code until the
 * Activity hands the answer back through onRequestPermissionsResult.
 */
public class NXRuntimePermissionManager {

	/**
	 * Made by the first getInstance and kept for the life of the process.
	 */
	private static NXRuntimePermissionManager instance;

	/**
	 * Pending requests: request code to the listener waiting for its answer.
	 */
	private final Map<Integer, NXRuntimePermissionListener> listeners = new HashMap<Integer, NXRuntimePermissionListener>();

	public static synchronized NXRuntimePermissionManager getInstance() {
		if (instance == null) {
			instance = new NXRuntimePermissionManager();
		}
		return instance;
	}

	/**
	 * True only when the manifest lists exactly this permission string; a failed package lookup is
	 * logged and reads as false.
	 */
	public boolean isPermissionFromManifest(Activity activity, String permission) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String requested : info.requestedPermissions) {
					if (requested.equals(permission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			NXLog.error("isPermissionFromManifest " + e);
		}
		return false;
	}

	/**
	 * Null or empty results count as not granted, since an interrupted request comes back with
	 * empty arrays; {GRANTED, DENIED} is false as well.
	 */
	public static boolean isGrantsAllPermission(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int grantResult : grantResults) {
			if (grantResult != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the rationale first when one is given, then asks the system.
	 */
	public void requestPermissions(final Activity activity, final String[] permissions, final int requestCode, String rationale, NXRuntimePermissionListener listener) {
		synchronized (listeners) {
			// Stored before any branch, so the empty-permission path below finds the listener
			// through onRequestPermissionsResult.
			listeners.put(requestCode, listener);
		}
		if (permissions == null || permissions.length == 0) {
			// With nothing to ask for, the listener is answered at once with empty arrays, which
			// isGrantsAllPermission reads as false.
			onRequestPermissionsResult(requestCode, new String[0], new int[0]);
			return;
		}
		if (rationale == null || rationale.length() == 0) {
			// Activity.requestPermissions exists only from API 23; the answer comes back to the
			// Activity's onRequestPermissionsResult.
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		// The dialog cannot be cancelled, so its OK button, which asks the system, is the only way
		// out.
		new AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.requestPermissions(permissions, requestCode);
					}
				}).show();
	}

	public void showPermissionAlert(Activity activity, String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		NXRuntimePermissionListener listener;
		synchronized (listeners) {
			// Removed rather than read, so a second answer with the same code finds nothing and is
			// only logged.
			listener = listeners.remove(requestCode);
		}
		if (listener == null) {
			NXLog.debug("onRequestPermissionsResult no listener for " + requestCode);
			return;
		}
		listener.onResult(requestCode, permissions, grantResults);
	}
}
