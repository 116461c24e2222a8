/*
 * Sends a migration token; the answer's npsn and npToken land in NXToyMigrationResult, and this
 * class does not copy them into the session.
 */
package kr.co.callalin.toy.api.request;

import kr.co.callalin.toy.api.result.NXToyMigrationResult;
import kr.co.callalin.toy.session.NXToySession;

public class NXToyMigrationRequest extends NXToyRequest {

	public NXToyMigrationRequest(NXToySession session) {
		super(NXToyRequestType.Migration, session, NXToyMigrationResult.class);
	}

	public void set(String mgToken) {
		// A second call replaces the first value, since params is a map.
		put("mgToken", mgToken);
	}
}
