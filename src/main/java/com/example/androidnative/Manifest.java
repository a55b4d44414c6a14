/*
 * Holds one permission name string as a compile-time constant, read as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.example.androidnative;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "example.sample.permission.C2D_MESSAGE";
    }
}
