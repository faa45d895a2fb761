/*
 * Exposes two permission name strings as public constants in a nested class, readable without
 * creating an instance.
 */
package com.garmeto.weagleapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.garmeto.weagle.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.garmeto.weagle.permission.MAPS_RECEIVE";
    }
}
