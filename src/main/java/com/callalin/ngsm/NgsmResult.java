package com.callalin.ngsm;

/**
 * What the native side reported for ngsmInit or ngsmRun: its result code (0 is success) and a
 * text that tells of a failure.
 */
public class NgsmResult {
	private int result;
	private String message;

	public NgsmResult(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
