/*
 * Holds the session fields a login-style answer carries; applyTo copies them into an NXToySession,
 * which the login, sign-up and email login requests do on success.
 */
package kr.co.callalin.toy.api.result;

import kr.co.callalin.toy.session.NXToySession;

/**
 * A session as the account server issues it.
 */
public class NXToyLoginResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public long npsn;
		public String npToken;
		public String npaCode;
		public String accountId;
		public int type;
	}

	/**
	 * Copies all five fields without checks, so a key missing from the answer clears that session
	 * value; a missing type writes 0 over the -1 meaning nobody is signed in.
	 */
	public void applyTo(NXToySession session) {
		session.setNpsn(result.npsn);
		session.setNPToken(result.npToken);
		session.setNpaCode(result.npaCode);
		session.setAccountId(result.accountId);
		session.setType(result.type);
	}
}
