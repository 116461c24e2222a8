package kr.co.callalin.android.sns.email;

import android.os.Bundle;

/**
 * An email dialog's outcome: 0 ok, 90201 close, 90204 back (NPEmail.CODE_BACK_CLICK), else the
 * server's code.
 */
public interface NPEmailListener {
    void onComplete(int code, String msg, Bundle data);
}
