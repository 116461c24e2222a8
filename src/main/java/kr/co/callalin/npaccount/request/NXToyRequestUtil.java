/*
 * Builds a request of the given type on the session the manager holds at the moment of the call.
 */
package kr.co.callalin.npaccount.request;

import kr.co.callalin.npaccount.session.NXToySessionManager;
import kr.co.callalin.toy.api.request.NXToyRequest;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.app.NXToyRequestFactory;

public class NXToyRequestUtil {

	/**
	 * A request on the manager's current session.
	 */
	public static NXToyRequest create(NXToyRequestType type, NXToySessionManager sessionManager) {
		return NXToyRequestFactory.createRequest(type, sessionManager.getSession());
	}
}
