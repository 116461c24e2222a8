package kr.co.callalin.toy.api.result;

/**
 * Unlike the other results, the fields sit at the top level.
 */
public class NXToyEmailUserInfoResult extends NXToyResult {
	public String email;
	public Extend extend = new Extend();

	public static class Extend {
		public String id;
	}
}
