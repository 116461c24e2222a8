/*
 * Base of each result class: NXToyRequest builds it through Gson, or with errorCode 9000 when
 * sending fails, and exec then sets requestTag to the type's code.
 */
package kr.co.callalin.toy.api.result;

/**
 * The outcome of one job: errorCode 0 is success, requestTag is the job's NXToyRequestType code.
 */
public class NXToyResult {
	public int requestTag;
	public int errorCode;
	public String errorText;
	public String errorDetail;

	/**
	 * Subclasses' implicit constructors call this, which NXToyRequest's newInstance fallback
	 * needs; errorCode stays 0, which reads as success.
	 */
	public NXToyResult() {
	}

	/**
	 * The last fallback when the result class cannot be created.
	 */
	public NXToyResult(int errorCode, String errorText, String errorDetail) {
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.errorDetail = errorDetail;
	}

	public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
		this(errorCode, errorText, errorDetail);
		this.requestTag = requestTag;
	}

	@Override
	public String toString() {
		return "requestTag:" + requestTag + " errorCode:" + errorCode + " errorText:" + errorText + " errorDetail:" + errorDetail;
	}
}
