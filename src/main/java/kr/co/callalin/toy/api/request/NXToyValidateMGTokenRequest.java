/*
 * Checks a migration token; the plain NXToyResult carries only the error fields, so errorCode 0 is
 * the whole answer.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyValidateMGTokenRequest extends NXToyRequest {

	public NXToyValidateMGTokenRequest(NXToySession session) {
		super(NXToyRequestType.ValidateMGToken, session, NXToyResult.class);
	}

	public void set(String mgToken) {
		put("mgToken", mgToken);
	}
}
