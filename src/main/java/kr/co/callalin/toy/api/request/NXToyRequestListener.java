/*
 * Called once by NXToyRequest.exec, after onSuccess, on whichever thread ran exec.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NXToyRequestListener {
	void onComplete(NXToyResult result);
}
