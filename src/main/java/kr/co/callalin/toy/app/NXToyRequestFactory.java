package kr.co.callalin.toy.app;

import kr.co.callalin.toy.api.request.NXToyCreateMGTokenForGcidRequest;
import kr.co.callalin.toy.api.request.NXToyCreateTokenRequest;
import kr.co.callalin.toy.api.request.NXToyEmailAccountLoginRequest;
import kr.co.callalin.toy.api.request.NXToyEmailAccountResetPasswordRequest;
import kr.co.callalin.toy.api.request.NXToyEmailAccountSignUpRequest;
import kr.co.callalin.toy.api.request.NXToyGetEmailUserInfoRequest;
import kr.co.callalin.toy.api.request.NXToyGetTermsListRequest;
import kr.co.callalin.toy.api.request.NXToyGetTermsRequest;
import kr.co.callalin.toy.api.request.NXToyLoginRequest;
import kr.co.callalin.toy.api.request.NXToyMigrationRequest;
import kr.co.callalin.toy.api.request.NXToyRequest;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.request.NXToyValidateMGTokenRequest;
import kr.co.callalin.toy.api.result.NXToyAgreeTermResult;
import kr.co.callalin.toy.api.result.NXToyCountryResult;
import kr.co.callalin.toy.api.result.NXToyCreateMGTokenResult;
import kr.co.callalin.toy.api.result.NXToyLoginResult;
import kr.co.callalin.toy.api.result.NXToyMapResult;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyServiceInfoResult;
import kr.co.callalin.toy.api.result.NXToyUserInfoResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.session.NXToySession;

/**
 * Makes the request for a type; callers cast it to the type's request class.
 */
public class NXToyRequestFactory {

	public static NXToyRequest createRequest(NXToyRequestType type, NXToySession session) {
		switch (type) {
			case CreateNPToken:
				return new NXToyCreateTokenRequest(session);
			case Login:
				return new NXToyLoginRequest(session);
			case EmailAccountSignUp:
				return new NXToyEmailAccountSignUpRequest(session);
			case EmailAccountResetPassword:
				return new NXToyEmailAccountResetPasswordRequest(session);
			case GetEmailUserInfo:
				return new NXToyGetEmailUserInfoRequest(session);
			case GetTerms:
				return new NXToyGetTermsRequest(session);
			case GetTermsList:
				return new NXToyGetTermsListRequest(session);
			case Migration:
				return new NXToyMigrationRequest(session);
			case ValidateMGToken:
				return new NXToyValidateMGTokenRequest(session);
			case CreateMGTokenForGcid:
				return new NXToyCreateMGTokenForGcidRequest(session);
			case CreateMGToken:
				return new NXToyRequest(type, session, NXToyCreateMGTokenResult.class);
			case GetServiceInfo:
				return new NXToyRequest(type, session, NXToyServiceInfoResult.class);
			case GetUserInfo:
				return new NXToyRequest(type, session, NXToyUserInfoResult.class);
			case ResolveAlreadyLoginedUser:
				return new NXToyRequest(type, session, NXToyLoginResult.class);
			case GetCountry:
			case LoadLocatedCountry:
				return new NXToyRequest(type, session, NXToyCountryResult.class);
			case OnPush:
				return new NXToyRequest(type, session, NXToyOnPushResult.class);
			case OffPush:
				return new NXToyRequest(type, session, NXToyOffPushResult.class);
			case GetPolicy:
				return new NXToyRequest(type, session, NXToyPolicyResult.class);
			case ValidatePolicy:
				return new NXToyRequest(type, session, NXToyValidatePolicyResult.class);
			case AgreeTerms:
				return new NXToyRequest(type, session, NXToyAgreeTermResult.class);
			case CheckEmailAccount:
				return new NXToyRequest(type, session, NXToyMapResult.class);
			case EmailAccountLogin:
			case GetNPSN:
				return new NXToyEmailAccountLoginRequest(type, session);
			default:
				return new NXToyRequest(type, session, NXToyResult.class);
		}
	}
}
