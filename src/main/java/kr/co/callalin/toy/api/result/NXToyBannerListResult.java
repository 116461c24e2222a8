package kr.co.callalin.toy.api.result;

import java.util.List;

/**
 * The banners of one group, in the order the server shows them.
 */
public class NXToyBannerListResult extends NXToyResult {
	public ResultSet result = new ResultSet();

	public static class ResultSet {
		public List<Banner> banners;
	}

	public static class Banner {
		public int bannerId;
		public String title;
		public String landInfo;
	}
}
