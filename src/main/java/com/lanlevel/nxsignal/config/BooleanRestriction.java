/*
 * Accepts a value as boolean only when its lowercased string form is "true" or "false", or "1" or
 * "0", which stand in for them; null and anything else are logged and rejected.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

/**
 * A logical validator of a Boolean data type.
 *
 */
public class BooleanRestriction implements ParamRestriction {
    private static final String TAG = "BooleanRestriction";

    public boolean validateValue(Object value) {

        if (value == null) {
            NxLogger.error(TAG, "[validateValue] Value is null");
            return false;
        }

        // Case is ignored, so "TRUE" passes; Integer 1 gives "1" and passes, while 2 fails.
        String valueStr = value.toString().toLowerCase();
        if (valueStr.equals("0")) {
            valueStr = Boolean.FALSE.toString();
        } else if (valueStr.equals("1")) {
            valueStr = Boolean.TRUE.toString();
        }

        if ((!valueStr.equals("false")) && (!valueStr.equals("true"))) {
            NxLogger.error(TAG, "[validateValue] Boolean value of object does not equal true or false.");
            return false;
        }

        return true;
    }
}
