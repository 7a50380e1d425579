package com.branetra.auth.utils.billing;

/**
 * Base64 for the billing code: the purchase receipt is sent in the URL- and file-name-safe
 * alphabet (RFC 4648, section 5).
 */
public class Base64 {

    private Base64() {
    }

    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        if (!doPadding) {
            encoder = encoder.withoutPadding();
        }
        return encoder.encodeToString(source);
    }
}
