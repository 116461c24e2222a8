/*
 * Gson fills createdAt; on a network error result is still the empty ResultSet.
 */
package kr.co.callalin.toy.api.result;

/**
 * createdAt is yyyyMMddHHmmss.
 */
public class NXToyOffPushResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String createdAt;
	}
}
