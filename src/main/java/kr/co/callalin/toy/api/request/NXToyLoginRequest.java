package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyLoginRequest extends NXToyRequest {

	public NXToyLoginRequest(NXToySession session) {
		super(NXToyRequestType.Login, session, NXToyLoginResult.class);
	}

	/**
	 * loginType with the id and token the sign-in service gave; a guest sends its device id.
	 */
	public void set(int loginType, String id, String token) {
		put("loginType", loginType);
		put("id", id);
		put("token", token);
	}

	@Override
	protected void onSuccess(NXToyResult result) {
		((NXToyLoginResult) result).applyTo(session);
	}
}
