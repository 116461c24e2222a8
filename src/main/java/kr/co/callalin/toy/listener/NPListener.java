/*
 * A one-method callback taking an NXToyResult, separate from NXToyRequestListener.
 */
package kr.co.callalin.toy.listener;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NPListener {
	void onResult(NXToyResult result);
}
