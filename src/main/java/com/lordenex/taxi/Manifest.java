/*
 * Declares the app's custom JPush message permission name as a constant.
 */
package com.lordenex.taxi;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lordenex.taxi.permission.JPUSH_MESSAGE";
    }
}
