/*
 * Asks the server to reset an email account's password; with a plain NXToyResult, callers only
 * read errorCode.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyEmailAccountResetPasswordRequest extends NXToyRequest {

	public NXToyEmailAccountResetPasswordRequest(NXToySession session) {
		super(NXToyRequestType.EmailAccountResetPassword, session, NXToyResult.class);
	}

	public void setUserID(String userID) {
		// The account id goes out under the email key.
		put("email", userID);
	}
}
