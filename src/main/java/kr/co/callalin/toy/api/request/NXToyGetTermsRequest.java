/*
 * Fetches terms into NXToyTermResult; unlike GetTermsList it puts no termsMethod or other
 * parameter.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyTermResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyGetTermsRequest extends NXToyRequest {

	public NXToyGetTermsRequest(NXToySession session) {
		super(NXToyRequestType.GetTerms, session, NXToyTermResult.class);
	}
}
