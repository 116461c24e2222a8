/*
 * Receives the result of an action performed on a plate.
 */
package kr.co.callalin.npaccount.listener;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NPPlateListener {
	void onActionPerformedResult(NXToyResult result);
}
