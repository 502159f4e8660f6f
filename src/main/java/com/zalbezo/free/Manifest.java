/*
 * Nests the constant in a lowercase permission class, mirroring Android's own Manifest.permission
 * layout.
 */
package com.zalbezo.free;

/**
 * Holds the permission name "com.zalbezo.free.permission.C2D_MESSAGE".
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalbezo.free" +".permission.C2D_MESSAGE";
    }
}
