/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ralrinor.mineclicker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralrinor.mineclicker.permission.C2D_MESSAGE";
    }
}
