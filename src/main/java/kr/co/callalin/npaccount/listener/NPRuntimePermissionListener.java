/*
 * Receives a permission request's code, the permissions and their grant results.
 */
package kr.co.callalin.npaccount.listener;

public interface NPRuntimePermissionListener {
	void onResult(int requestCode, String[] permissions, int[] grantResults);
}
