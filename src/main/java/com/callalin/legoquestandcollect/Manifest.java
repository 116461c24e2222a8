package com.callalin.legoquestandcollect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission that limits delivery of this package's GCM messages.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.callalin.legoquestandcollect.permission.C2D_MESSAGE";
    }
}
