package kr.co.callalin.android.sns;

import android.os.Bundle;

/**
 * A plugin call's outcome: code 0 is success; data may be null.
 */
public interface NPAuthListener {
    void onResult(int code, String msg, Bundle data);
}
