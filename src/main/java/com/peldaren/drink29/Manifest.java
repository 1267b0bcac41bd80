/*
 * Holds permission name strings as constants inside a nested permission class, for code that
 * requests or checks them.
 */
package com.peldaren.drink29;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.peldaren.drink29.permission.MAPS_RECEIVE";
    }
}
