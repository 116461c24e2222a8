package com.lanlevel.nxsignal.config;

/**
 * A rule one parameter value must pass.
 */
public interface ParamRestriction {
    boolean validateValue(Object value);
}
