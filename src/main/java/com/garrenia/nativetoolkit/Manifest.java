/*
 * Declares one permission-name string constant inside a nested permission class.
 */
package com.garrenia.nativetoolkit;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.app.example.permission.C2D_MESSAGE";
    }
}
