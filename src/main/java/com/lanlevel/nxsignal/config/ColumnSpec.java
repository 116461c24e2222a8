/*
 * Parses one column entry of the configuration and checks values against it. The constructor reads
 * the five required keys; for a column whose value_source names the SDK or the developer, it
 * builds the restriction that matches transport_type. Any failure is recorded in errors, which
 * isValid reports, and validateValue passes the value on to the restriction.
 */
package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One column of the analytics configuration. Parse problems are collected in errors rather than
 * thrown. Only columns the SDK or the developer fills are supported; the others (ETL,
 * DIMENSION_TABLE) get no restriction.
 */
public class ColumnSpec {
    private static final String TAG = "ColumnSpec";

    private static final String SOURCE_SDK = "sdk";
    private static final String SOURCE_DEVELOPER = "developer";

    private String columnName;
    private String shortname;
    private String transportType;
    private boolean required;
    private String valueSource;
    private ParamRestriction restriction;

    private List<String> errors = new ArrayList<>();

    public ColumnSpec(JSONObject columnSpec) {
        // getString and getBoolean throw JSONException for a missing key, so the later fields stay
        // unset; a missing column_name shows up as null in the message.
        try {
            columnName = columnSpec.getString("column_name");
            shortname = columnSpec.getString("shortname");
            transportType = columnSpec.getString("transport_type");
            required = columnSpec.getBoolean("required");
            valueSource = columnSpec.getString("value_source");

            // A column from another source gets no restriction, so validateValue returns false for
            // it.
            if (isSupportedColumnSpec()) {
                JSONObject restrictions = columnSpec.optJSONObject("restrictions");
                if (restrictions == null) {
                    restrictions = new JSONObject();
                }
                if (transportType.equalsIgnoreCase("string")) {
                    restriction = new StringRestriction(restrictions);
                } else if (transportType.equalsIgnoreCase("boolean")) {
                    restriction = new BooleanRestriction();
                } else if (transportType.matches("(?i)float|integer|long|short")) {
                    restriction = new NumberRestriction(transportType, restrictions);
                } else {
                    errors.add("Column " + columnName + ": unsupported transport type " + transportType);
                }
            }
        } catch (Exception e) {
            // JSONException for a missing key, or the number restriction's exception for an
            // unparsable bound.
            errors.add("Column " + columnName + ": " + e.getMessage());
        }
    }

    /**
     * True when value_source, split on "|", names the SDK or the developer.
     */
    public boolean isSupportedColumnSpec() {
        if (valueSource == null) {
            return false;
        }
        // For example, "etl|SDK" is supported through its second part, while "etl" alone is not.
        for (String source : valueSource.split("\\|")) {
            if (source.trim().equalsIgnoreCase(SOURCE_SDK) || source.trim().equalsIgnoreCase(SOURCE_DEVELOPER)) {
                return true;
            }
        }
        return false;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getShortname() {
        return shortname;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean validateValue(Object value) {
        // This also covers a column whose transport type was unsupported or whose parsing failed
        // before the restriction was set.
        if (restriction == null) {
            NxLogger.error(TAG, "[validateValue] Column %s takes no value", columnName);
            return false;
        }
        return restriction.validateValue(value);
    }
}
