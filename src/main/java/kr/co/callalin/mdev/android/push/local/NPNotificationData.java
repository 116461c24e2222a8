package kr.co.callalin.mdev.android.push.local;

/**
 * A local notification as the game sends it in JSON. delaySeconds is when it fires from now, and
 * a repeating one fires again every intervalSeconds.
 */
public class NPNotificationData {
	public int notificationID;
	public String msgType;
	public String senderNPSN;
	public String message;
	public String meta;
	public boolean repeat;
	public long delaySeconds;
	public long intervalSeconds;
}
