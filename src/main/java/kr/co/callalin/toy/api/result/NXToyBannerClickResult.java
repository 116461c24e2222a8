/*
 * Gson reads a banner's landInfo string into the preset result object.
 */
package kr.co.callalin.toy.api.result;

public class NXToyBannerClickResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String landInfo;
	}
}
