package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyEmailAccountSignUpRequest extends NXToyRequest {

	public NXToyEmailAccountSignUpRequest(NXToySession session) {
		super(NXToyRequestType.EmailAccountSignUp, session, NXToyLoginResult.class);
	}

	public void set(String email, String password) {
		put("email", email);
		put("password", password);
	}

	/**
	 * The new account's npsn, token and id go into the session the caller passes on.
	 */
	@Override
	protected void onSuccess(NXToyResult result) {
		((NXToyLoginResult) result).applyTo(session);
	}
}
