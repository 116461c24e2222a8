/*
 * Holds a billing error as three final fields: a numeric code, a short message and a longer
 * description. The static factories build one from a Constants.ErrorCode, so every order step
 * reports errors in the same shape.
 */
package com.callalin.platform.store.billing;

/**
 * An error of a billing call: a Constants.ErrorCode, a stamp server error or a vendor error.
 */
public class Error {

    private final int code;
    private final String message;
    private final String description;

    public Error(int code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;
    }

    /**
     * With no description given, the code's own message is used for both message and description.
     */
    public static Error createError(Constants.ErrorCode errorCode) {
        return createError(errorCode, errorCode.getMessage());
    }

    /**
     * The numeric code and the message come from the enum constant; only the description comes
     * from the caller.
     */
    public static Error createError(Constants.ErrorCode errorCode, String description) {
        return new Error(errorCode.getValue(), errorCode.getMessage(), description);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Renders as {code:…, message:…, description:…}, which is the form OrderFailState writes
        // to the log.
        return "{code:" + code + ", message:" + message + ", description:" + description + "}";
    }
}
