/*
 * One item of NXToyPolicyResult's policy list; code is 0 when the item lacks it.
 */
package kr.co.callalin.toy.api.result.model;

public class NXToyPolicy {
	public int code;
}
