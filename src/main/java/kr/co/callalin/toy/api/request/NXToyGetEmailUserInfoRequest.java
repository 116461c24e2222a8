/*
 * Requests email account details into NXToyEmailUserInfoResult; it puts no parameters itself and,
 * with no onSuccess, leaves the session unchanged.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyEmailUserInfoResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyGetEmailUserInfoRequest extends NXToyRequest {

	public NXToyGetEmailUserInfoRequest(NXToySession session) {
		super(NXToyRequestType.GetEmailUserInfo, session, NXToyEmailUserInfoResult.class);
	}
}
