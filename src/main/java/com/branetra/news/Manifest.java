/*
 * Declares the C2D_MESSAGE permission name as a string constant.
 */
package com.branetra.news;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.branetra.news.haz.push.permission.C2D_MESSAGE";
    }
}
