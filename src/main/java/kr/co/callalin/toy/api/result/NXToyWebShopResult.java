package kr.co.callalin.toy.api.result;

/**
 * meta is the link of a shop page's META link.
 */
public class NXToyWebShopResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String meta;
	}
}
