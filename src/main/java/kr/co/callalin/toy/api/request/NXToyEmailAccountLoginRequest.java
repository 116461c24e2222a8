package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

/**
 * An email address and password: EmailAccountLogin signs in, GetNPSN only looks the account up.
 */
public class NXToyEmailAccountLoginRequest extends NXToyRequest {

	public NXToyEmailAccountLoginRequest(NXToyRequestType type, NXToySession session) {
		super(type, session, NXToyLoginResult.class);
	}

	public void set(String email, String password) {
		put("email", email);
		put("password", password);
	}

	@Override
	protected void onSuccess(NXToyResult result) {
		((NXToyLoginResult) result).applyTo(session);
	}
}
