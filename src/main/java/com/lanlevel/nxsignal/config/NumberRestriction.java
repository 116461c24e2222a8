package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restriction used to validate that a parameter that is of a number datatype and meets the
 * expectations of an adapter. Relies on supplied information from an NxAdapterConfiguration
 * to set valid properties for use in validating a number and only have direct access through
 * package-private constructor. Validation is done through a valid number set and a minimum/maximum
 * range that exclude or include those values.
 *
 */
public class NumberRestriction implements ParamRestriction {
    private static final String TAG = "NumberRestriction";
    private static final String FLOAT_TYPE = "float";
    private static final String INTEGER_TYPE = "integer";
    private static final String LONG_TYPE = "long";
    private static final String SHORT_TYPE = "short";

    private String transportType;

    private Set<Number> validValues;

    private Number min;
    private boolean rangeMinExclusive = false;
    private Number max;
    private boolean rangeMaxExclusive = false;

    /**
     * valid_values and range are both optional. Entries are parsed with convertType, so an unknown
     * transport type or an unparsable entry throws an unchecked exception out of the constructor
     * rather than JSONException. The exclusive flags are read only when range is present.
     */
    NumberRestriction(String transportType, JSONObject restrictions) throws JSONException {
        this.transportType = transportType;
        if (restrictions.has("valid_values")) {
            JSONArray array = restrictions.getJSONArray("valid_values");
            validValues = new HashSet<Number>();
            for (int i = 0; i < array.length(); i++) {
                Number number = convertType(transportType, array.get(i).toString());
                validValues.add(number);
            }
        }
        if (restrictions.has("range")) {
            JSONArray array = restrictions.getJSONArray("range");
            if ((array != null) && (array.length() > 0)) {
                // range holds [min] or [min, max]. An empty array leaves both bounds unset, and
                // elements beyond the second are ignored.
                min = convertType(transportType, array.get(0).toString());
                if (array.length() > 1) {
                    max = convertType(transportType, array.get(1).toString());
                }
            }
            if (restrictions.has("range_min_exclusive")) {
                rangeMinExclusive = restrictions.getBoolean("range_min_exclusive");
            }
            if (restrictions.has("range_max_exclusive")) {
                rangeMaxExclusive = restrictions.getBoolean("range_max_exclusive");
            }
        }
    }

    /**
     * The transport type is matched case-insensitively; for example "Integer" with "42" yields
     * Integer 42.
     */
    private static Number convertType(String transportType, String text) {
        if (transportType.equalsIgnoreCase(FLOAT_TYPE)) {
            return new Float(text);
        } else if (transportType.equalsIgnoreCase(INTEGER_TYPE)) {
            return new Integer(text);
        } else if (transportType.equalsIgnoreCase(LONG_TYPE)) {
            return new Long(text);
        } else if (transportType.equalsIgnoreCase(SHORT_TYPE)) {
            return new Short(text);
        } else {
            NxLogger.error(TAG, "[convertType] Unrecognized transport type for NumberRestriction: %s", transportType);
            throw new UnsupportedOperationException("Unrecognized transport type for NumberRestriction: " + transportType);
        }
    }

    /**
     * Returns num1 compared to num2 after narrowing both to the transport type, so a Long
     * 3000000000 checked against an integer range compares as -1294967296. Returns null for an
     * unknown transport type, which validateValue treats as a failure.
     */
    private static Integer compareNumbers(String transportType, Number num1, Number num2) {
        if (transportType.equalsIgnoreCase(FLOAT_TYPE)) {
            return new Float(num1.floatValue()).compareTo(new Float(num2.floatValue()));
        } else if (transportType.equalsIgnoreCase(INTEGER_TYPE)) {
            return new Integer(num1.intValue()).compareTo(new Integer(num2.intValue()));
        } else if (transportType.equalsIgnoreCase(LONG_TYPE)) {
            return new Long(num1.longValue()).compareTo(new Long(num2.longValue()));
        } else if (transportType.equalsIgnoreCase(SHORT_TYPE)) {
            return new Short(num1.shortValue()).compareTo(new Short(num2.shortValue()));
        } else {
            NxLogger.error(TAG, "[compareNumbers] TransportType not supported: %s", transportType);
            return null;
        }
    }

    public boolean validateValue(Object value) {
        if (value == null) {
            NxLogger.error(TAG, "[validateValue] Value is null");
            return false;
        }

        // A string such as "5" is rejected; only boxed numbers are checked.
        if (!(value instanceof Number)) {
            NxLogger.error(TAG, "[validateValue] Value is not a number");
            return false;
        }

        // A valid value set takes precedence, and when it is present the range bounds are never
        // checked. contains relies on equals, so the value must be boxed as the same class
        // convertType produced; a Long 5 does not match an Integer 5 entry.
        if (this.validValues != null) {
            return this.validValues.contains(value);
        }
        else {

            // compareNumbers(min, value) is positive when min exceeds value. With min 0, a value
            // of 0 passes when inclusive and fails when exclusive.
            if (this.min != null) {
                Integer comparison = compareNumbers(this.transportType, this.min, (Number) value);

                if (comparison == null) {
                    // Failure occurred from the compareNumbers.
                    return false;
                } else if (this.rangeMinExclusive) {
                    // Min is exclusive: min should be less than value.
                    if (comparison >= 0) {
                        // min >= value
                        NxLogger.error(TAG, "[validateValue] Failed %s is not greater than %s", value.toString(), this.min.toString());
                        return false;
                    }
                } else {
                    // Min is inclusive: min should be less than or equal to value.
                    if (comparison > 0) {
                        // min > value
                        NxLogger.error(TAG, "[validateValue] Failed %s is not greater than or equal to %s", value.toString(), this.min.toString());
                        return false;
                    }
                }
            }
            // With neither bound set, every Number passes.
            if (this.max != null) {
                Integer comparison = compareNumbers(this.transportType, this.max, (Number) value);

                if (comparison == null) {
                    // Failure occurred from the compareNumbers.
                    return false;
                } else if (this.rangeMaxExclusive) {
                    // Max is exclusive: max should be greater than value.
                    if (comparison <= 0) {
                        // max <= value
                        NxLogger.error(TAG, "[validateValue] Failed %s is not less than %s", value.toString(), this.max.toString());
                        return false;
                    }
                } else {
                    // Max is inclusive: max should be greater than or equal to value.
                    if (comparison < 0) {
                        // max < value
                        NxLogger.error(TAG, "[validateValue] Failed %s is not less than or equal to %s", value.toString(), this.max.toString());
                        return false;
                    }
                }
            }

            return true;
        }
    }

}
