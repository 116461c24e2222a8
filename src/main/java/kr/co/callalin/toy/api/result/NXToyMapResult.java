/*
 * result is a raw Map, so Gson accepts any JSON object and reads its numbers as Double;
 * CheckEmailAccount uses it.
 */
package kr.co.callalin.toy.api.result;

import java.util.Map;

public class NXToyMapResult extends NXToyResult {
	public Map result;
}
