/*
 * AgreeTerms answers are read into this; result is preset, so it exists even on a network error.
 */
package kr.co.callalin.toy.api.result;

/**
 * agreeAt is yyyyMMddHHmmss.
 */
public class NXToyAgreeTermResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String agreeAt;
	}
}
