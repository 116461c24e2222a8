/*
 * Ending-banner callbacks: exit with the activity, a tap with landing info, failure, or dismissal.
 */
package kr.co.callalin.npaccount.listener;

import android.app.Activity;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NPEndingBannerListener {
	void onExit(Activity activity);

	void onBannerClick(Activity activity, String landInfo);

	void onFailed(NXToyResult result);

	void onDismissBanner();
}
