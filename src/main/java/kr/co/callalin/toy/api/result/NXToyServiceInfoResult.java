package kr.co.callalin.toy.api.result;

import java.util.List;

/**
 * The service's client id, title, whether it is global, and the login types it offers.
 */
public class NXToyServiceInfoResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public String clientId;
		public String title;
		public boolean global;
		public List<Integer> membershipList;
	}
}
