package kr.co.callalin.toy.session;

/**
 * The signed-in account as the account server issued it; type is the login type, -1 when nobody
 * is signed in.
 */
public class NXToySession {
	private long npsn;
	private String nptoken;
	private String npaCode;
	private String accountId;
	private int type = -1;

	public long getNpsn() {
		return npsn;
	}

	public void setNpsn(long npsn) {
		this.npsn = npsn;
	}

	public String getNptoken() {
		return nptoken;
	}

	public void setNPToken(String nptoken) {
		this.nptoken = nptoken;
	}

	public String getNpaCode() {
		return npaCode;
	}

	public void setNpaCode(String npaCode) {
		this.npaCode = npaCode;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
