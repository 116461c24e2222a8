package kr.co.callalin.npaccount.setting;

/**
 * SDK options the game sets as JSON; keys are the field names.
 */
public class NPOptions {
	private boolean skipPushAgree;

	public boolean isSkipPushAgree() {
		return skipPushAgree;
	}

	public void setSkipPushAgree(boolean skipPushAgree) {
		this.skipPushAgree = skipPushAgree;
	}

	@Override
	public String toString() {
		return "skipPushAgree:" + skipPushAgree;
	}
}
