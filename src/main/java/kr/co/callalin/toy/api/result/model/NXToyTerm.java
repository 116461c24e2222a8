package kr.co.callalin.toy.api.result.model;

/**
 * One term of service; isAgree is 1 once the user agreed.
 */
public class NXToyTerm {
	public int termID;
	public String type = "";
	public String title;
	public String contents;
	public int isAgree;
}
