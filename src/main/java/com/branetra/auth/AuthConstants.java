/*
 * Integer codes for the authentication modes; Authenticator picks one through its AUTH_MODE
 * constant.
 */
package com.branetra.auth;

public class AuthConstants {

    public static final int AUTH_MODE_DISABLED = 0;
    public static final int AUTH_MODE_ERASMO = 1;
    public static final int AUTH_MODE_NEWSCOPE = 2;
    public static final int AUTH_MODE_WESERKURIER = 3;
}
