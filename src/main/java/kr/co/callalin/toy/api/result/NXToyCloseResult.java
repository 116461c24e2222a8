/*
 * Adds a top-level screenName to the shared error fields, with no result object.
 */
package kr.co.callalin.toy.api.result;

public class NXToyCloseResult extends NXToyResult {
	public String screenName;
}
