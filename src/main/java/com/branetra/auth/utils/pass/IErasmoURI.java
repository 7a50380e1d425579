/*
 * Shared string constants: a default marker plus the live and test base URLs of the server.
 */
package com.branetra.auth.utils.pass;

public interface IErasmoURI {
    public static final String DEFAULT = "DEFAULT";
    public static final String LIVE_MAZ = "https://live.auth-server.example/webapps/app/server.php/";
    public static final String TEST_MAZ = "https://test.auth-server.example/webapps/app/server.php/";
}
