/*
 * Ties CreateMGTokenForGcid to a result Gson fills with an mgToken; it puts no parameters itself,
 * so the body holds NXToyRequest's npsn, npToken and locale.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyCreateMGTokenForGcidResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyCreateMGTokenForGcidRequest extends NXToyRequest {

	public NXToyCreateMGTokenForGcidRequest(NXToySession session) {
		super(NXToyRequestType.CreateMGTokenForGcid, session, NXToyCreateMGTokenForGcidResult.class);
	}
}
