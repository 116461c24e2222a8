/*
 * Checks a string parameter against optional length bounds, a set of allowed values and a regular
 * expression, all read from a column's restrictions object. The constructor throws JSONException
 * for a key of the wrong type, and compiling the pattern can throw as well. validateValue applies
 * the checks in a fixed order and stops at the first failure, which it logs.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restriction for a string parameter: a length range (length is the maximum, length_min the
 * minimum), an optional set of valid values and an optional regular expression under "pattern".
 * Other keys are ignored.
 */
public class StringRestriction implements ParamRestriction {
    private static final String TAG = "StringRestriction";

    private Integer minLength;
    private Integer maxLength;
    private Set<String> validValues;
    private Pattern pattern;

    public StringRestriction(JSONObject restrictions) throws JSONException {
        if (restrictions.has("length")) {
            // Lengths are counted in UTF-16 chars, as String.length does, and both bounds are
            // inclusive.
            maxLength = restrictions.getInt("length");
        }
        if (restrictions.has("length_min")) {
            minLength = restrictions.getInt("length_min");
        }
        if (restrictions.has("valid_values")) {
            JSONArray array = restrictions.getJSONArray("valid_values");
            validValues = new HashSet<String>();
            for (int i = 0; i < array.length(); i++) {
                validValues.add(array.getString(i));
            }
        }
        if (restrictions.has("pattern")) {
            pattern = Pattern.compile(restrictions.getString("pattern"));
        }
    }

    public boolean validateValue(Object obj) {
        // null fails here too, because instanceof is false for null.
        if (!(obj instanceof String)) {
            NxLogger.error(TAG, "[validateValue] Value is not a string");
            return false;
        }
        String value = (String) obj;
        if (minLength != null && value.length() < minLength) {
            NxLogger.error(TAG, "[validateValue] Failed %s is shorter than %d", value, minLength);
            return false;
        }
        if (maxLength != null && value.length() > maxLength) {
            NxLogger.error(TAG, "[validateValue] Failed %s is longer than %d", value, maxLength);
            return false;
        }
        if (validValues != null && !validValues.contains(value)) {
            NxLogger.error(TAG, "[validateValue] Failed %s is not a valid value", value);
            return false;
        }
        // find accepts a match anywhere in the text: the pattern [0-9] passes "a1" unless it is
        // anchored with ^ and $.
        if (pattern != null && !pattern.matcher(value).find()) {
            NxLogger.error(TAG, "[validateValue] Failed %s does not match %s", value, pattern.pattern());
            return false;
        }
        return true;
    }
}
