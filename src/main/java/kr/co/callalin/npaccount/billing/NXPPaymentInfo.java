package kr.co.callalin.npaccount.billing;

/**
 * Payment request as the game sends it in JSON. meta and servicePayload are JSON text.
 */
public class NXPPaymentInfo {
	public String productId;
	public String userId;
	public String meta;
	public String servicePayload;
	public String itemId;
	public String characterId;
}
