/*
 * Holds a Migration answer's npsn and npToken; unlike NXToyLoginResult it has no applyTo.
 */
package kr.co.callalin.toy.api.result;

public class NXToyMigrationResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public long npsn;
		public String npToken;
	}
}
