package kr.co.callalin.android.sns;

import android.os.Bundle;

import java.util.List;

/**
 * A page of friends; hasNext tells whether another page follows. Code 90200: not supported.
 */
public interface NPAuthFriendsListener {
    void onResult(int code, String msg, boolean hasNext, List<Bundle> friends);
}
