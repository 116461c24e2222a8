package com.lanlevel.nxsignal.config;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the implementation for the NxAdapterConfiguration.
 *
 * Provides the structure within an NxAdapterConfiguration's event map for supported events to be
 * sent out to an adapter.
 *
 */
public class NxAdapterColumnSpec {
    private static final String TAG = "NxAdapterColumnSpec";

    private String parameterName;
    private boolean required;
    private String dataType;
    private String parameterValueSource;
    private String overwriteParameterValue;

    private List<String> errors = new ArrayList<String>();

    private ParamRestriction restriction;

    /**
     * parameter_name, required and data_type are mandatory. A missing one, or restrictions the data
     * type cannot take, stops parsing at that point and leaves the later fields, including the
     * restriction, null.
     */
    public NxAdapterColumnSpec(JSONObject columnSpec) {
        try {
            this.parameterName = columnSpec.getString("parameter_name");
            this.required = columnSpec.getBoolean("required");
            this.dataType = columnSpec.getString("data_type");

            // When both keys are present, this branch wins and overwriteParameterValue stays null.
            if (columnSpec.has("parameter_value_source")) {
                this.parameterValueSource = columnSpec.getString("parameter_value_source");
                this.overwriteParameterValue = null;
            } else if (columnSpec.has("overwrite_parameter_value")) {
                this.parameterValueSource = null;
                this.overwriteParameterValue = columnSpec.getString("overwrite_parameter_value");
            }

            if ((columnSpec.has("parameter_value_source") && columnSpec.has("overwrite_parameter_value")) ||
                    (!columnSpec.has("parameter_value_source") && !columnSpec.has("overwrite_parameter_value"))) {
                NxLogger.warn(TAG, "[NxAdapterColumnSpec] Parameter " + parameterName + " has both parameter value source and overwrite parameter value filled out. Using overwrite value.");
            }

            // Initialize a new restriction based on the supplied data type and its restrictions.
            JSONObject restrictionSpec = columnSpec.has("restrictions") ? columnSpec.getJSONObject("restrictions") : new JSONObject();
            // Any data_type other than string, boolean or bool is handed to NumberRestriction as
            // its transport type.
            if (this.dataType.equalsIgnoreCase("string")) {
                this.restriction = new StringRestriction(restrictionSpec);
            } else if (this.dataType.equalsIgnoreCase("boolean") || this.dataType.equalsIgnoreCase("bool")) {
                this.restriction = new BooleanRestriction();
            } else {
                this.restriction = new NumberRestriction(this.dataType, restrictionSpec);
            }

        } catch (Exception e) {
            // JSONException for a missing key, or the number restriction's exception for an
            // unparsable bound.
            NxLogger.error(TAG, "[NxAdapterColumnSpec] Exception occurred during constructor of adapter column spec %s", e.getMessage());
        }
    }

    // A list of accessors on own properties of the NxAdapterColumnSpec.

    public boolean doesValueNeedToBeSet() {
        // True whenever no overwrite value was parsed, including when neither key was given.
        return (this.overwriteParameterValue == null);
    }

    public String getParameterName() {
        return parameterName;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDataType() {
        return dataType;
    }

    public String getParameterValueSource() {
        return parameterValueSource;
    }

    public String getOverwriteParameterValue() {
        return overwriteParameterValue;
    }

    /**
     * Returns the live list that validateValue appends to, one message per caught exception.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Never throws: any exception from the restriction is recorded in errors and reported as a
     * failed validation.
     */
    boolean validateValue(Object value) {
        boolean returnValue = false;

        try {

            if (this.restriction == null) {
                NxLogger.error(TAG, "[validateValue] Restriction for parameter %s is null", this.parameterName);
                return false;
            }
            returnValue = this.restriction.validateValue(value);

        } catch (Exception e) {
            this.errors.add(e.getMessage());
            NxLogger.error(TAG, "[validateValue] Exception occurred, %s", e.getMessage());
        }

        return returnValue;
    }

}
