/*
 * Holds the GCM sender id used for registration, together with a broadcast action name and the key
 * of its message extra.
 */
package com.branetra.news.modules.push;

public final class GCMSenderIds {

    /**
     * Selects one of the private ids below. Because that id is a compile-time constant, it is
     * inlined here even though it is declared later.
     */
    public static final String SENDER_ID = GCMSenderIds.SENDER_ID_HAZ_PROD;

    private static final String SENDER_ID_HAZ_PROD = "YOUR_GCM_SENDER_ID_HAZ_PROD";
    private static final String SENDER_ID_AUTO = "";
    private static final String SENDER_ID_MAZ_PROD = "YOUR_GCM_SENDER_ID_MAZ_PROD";
    private static final String SENDER_ID_MAZ_DEV = "YOUR_GCM_SENDER_ID_MAZ_DEV";
    private static final String SENDER_ID_OZ_PROD = "YOUR_GCM_SENDER_ID_OZ_PROD";
    private static final String SENDER_ID_WK_PROD = "YOUR_GCM_SENDER_ID_WK_PROD";
    private static final String SENDER_ID_NC2_DEV = "YOUR_GCM_SENDER_ID_NC2_DEV";
    private static final String SENDER_ID_SN_PROD = "YOUR_GCM_SENDER_ID_SN_PROD";
    private static final String SENDER_ID_GT_PROD = "YOUR_GCM_SENDER_ID_GT_PROD";
    private static final String SENDER_ID_HAZ_DEV = "YOUR_GCM_SENDER_ID_HAZ_DEV";
    private static final String SENDER_ID_NP_PROD = "YOUR_GCM_SENDER_ID_NP_PROD";
    private static final String SENDER_ID_LN_PROD = "YOUR_GCM_SENDER_ID_LN_PROD";
    private static final String SENDER_ID_KN_PROD = "YOUR_GCM_SENDER_ID_KN_PROD";

    /**
     * Broadcast action name, public for use by other classes.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.branetra.news.gcm.DISPLAY_MESSAGE";

    /** Intent's extra that contains the message to be displayed. */
    static final String EXTRA_MESSAGE = "message";

}
