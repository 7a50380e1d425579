/*
 * Builds the public key by appending KeySecurity.HAZ to CustomKey.HAZ's stored first part.
 */
package com.branetra.auth.utils.billing;

public class MiscUtils {

    public static String computePublicKey() {
        return CustomKey.HAZ.key(KeySecurity.HAZ);
    }

}
