package kr.co.callalin.toy.api.result;

/**
 * A country letter code, e.g. KR.
 */
public class NXToyCountryResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String country;
	}
}
