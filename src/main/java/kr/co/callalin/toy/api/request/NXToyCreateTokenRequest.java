package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyCreateTokenRequest extends NXToyRequest {

	public NXToyCreateTokenRequest(NXToySession session) {
		super(NXToyRequestType.CreateNPToken, session, NXToyLoginResult.class);
	}

	/**
	 * The new token goes into the session; the caller saves it.
	 */
	@Override
	protected void onSuccess(NXToyResult result) {
		session.setNPToken(((NXToyLoginResult) result).result.npToken);
	}
}
