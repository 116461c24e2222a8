/*
 * Fetches a list of terms into NXToyTermsListResult, whose terms list Gson fills; the session is
 * left as is.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyTermsListResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyGetTermsListRequest extends NXToyRequest {

	public NXToyGetTermsListRequest(NXToySession session) {
		super(NXToyRequestType.GetTermsList, session, NXToyTermsListResult.class);
	}

	public void setTermsMethod(String termsMethod) {
		// If this is never called, the body has no termsMethod key.
		put("termsMethod", termsMethod);
	}
}
