package kr.co.callalin.toy.api.result;

/**
 * A migration token that moves this account to another device.
 */
public class NXToyCreateMGTokenResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String mgToken;
	}
}
