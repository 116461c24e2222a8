/*
 * Receives the close result in a single callback.
 */
package kr.co.callalin.npaccount.listener;

import kr.co.callalin.toy.api.result.NXToyCloseResult;

public interface NPCloseListener {
	void onClose(NXToyCloseResult result);
}
