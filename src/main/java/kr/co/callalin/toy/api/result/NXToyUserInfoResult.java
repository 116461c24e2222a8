/*
 * GetUserInfo's answer: the login fields without npToken, plus country; nothing here touches a
 * session.
 */
package kr.co.callalin.toy.api.result;

public class NXToyUserInfoResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public long npsn;
		public String npaCode;
		public String accountId;
		public int type;
		public String country;
	}
}
