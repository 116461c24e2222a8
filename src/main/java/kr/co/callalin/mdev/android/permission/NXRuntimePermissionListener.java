/*
 * Receives a permission request's answer, matched by its request code.
 */
package kr.co.callalin.mdev.android.permission;

public interface NXRuntimePermissionListener {
	void onResult(int requestCode, String[] permissions, int[] grantResults);
}
