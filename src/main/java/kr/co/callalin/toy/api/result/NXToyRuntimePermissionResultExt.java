/*
 * Holds a permission request code with its permissions and grant results, null unless the answer
 * has them.
 */
package kr.co.callalin.toy.api.result;

public class NXToyRuntimePermissionResultExt extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public int requestCode;
		public String[] permissions;
		public int[] grantResults;
	}
}
