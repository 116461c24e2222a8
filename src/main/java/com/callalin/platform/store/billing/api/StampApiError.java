package com.callalin.platform.store.billing.api;

import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.Error;

/**
 * An error of a stamp server call: the server's own code and message (24xxx), or a network or
 * parse error on the way.
 */
public class StampApiError extends Error {

    public StampApiError(int code, String message, String description) {
        super(code, message, description);
    }

    static StampApiError create(Constants.ErrorCode errorCode, String description) {
        return new StampApiError(errorCode.getValue(), errorCode.getMessage(), description);
    }
}
