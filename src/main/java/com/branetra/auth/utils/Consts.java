/*
 * Shared constants for the auth and billing code: Intent extra keys, URL parameter names, numeric
 * error codes, pass-send status codes, broadcast action names and purchase states. It holds no
 * state and no behavior. Each value works only as a key or code that senders and receivers agree
 * on, so changing one changes every place that matches against it.
 */
package com.branetra.auth.utils;

public class Consts {

    /**
     * Extra keys carry a qualified class-name prefix; EXTRA_FROM_LOGIN_ACTIVITY uses a different
     * prefix, so match extras by constant rather than by string pattern.
     */
    public final static String EXTRA_PROFILE_NAME = "com.branetra.auth.utils.Consts.EXTRA_PROFILE_NAME";
    public final static String EXTRA_UUID = "com.branetra.auth.utils.Consts.EXTRA_UUID";

    /**
     * These are parameter names, while SALES_MODULE_VALUE below is the value sent with
     * SALES_MODULE_URL.
     */
    public final static String UDID_URL = "udid";
    public final static String PRODUCT_KEY_URL = "productkey";
    public final static String RECEIPT_URL = "receipt";
    public final static String AUTH_TOKEN_URL = "authtoken";
    public final static String SALES_MODULE_URL = "salesmodule";

    public final static String SALES_MODULE_VALUE = "androidmp";
    public final static String PRODUCT_KEY = "PRODUCT_KEY";
    public static final String SIGNED_DATA = "SIGNED_DATA";
    public static final String SIGNATURE = "SIGNATURE";

    public final static String EXTRA_TOKEN = "com.branetra.auth.utils.Consts.EXTRA_TOKEN";
    public final static String EXTRA_URL = "com.branetra.auth.utils.Consts.EXTRA_URL";
    public final static String EXTRA_DATA = "com.branetra.auth.utils.Consts.EXTRA_DATA";
    public final static String EXTRA_STATUS = "com.branetra.auth.utils.Consts.EXTRA_STATUS";
    public final static String EXTRA_COMMAND = "com.branetra.auth.utils.Consts.EXTRA_COMMAND";
    public final static String EXTRA_ARGUMENTS = "com.branetra.auth.utils.Consts.EXTRA_ARGUMENTS";
    public final static String EXTRA_MESSAGE = "com.branetra.auth.utils.Consts.EXTRA_MESSAGE";
    public final static String EXTRA_FROM_LOGIN_ACTIVITY = "com.newcope.android.aerasmo.Consts.EXTRA_FROM_LOGIN_ACTIVITY";

    /**
     * Error codes run from 1 to 10 with no gaps, and 0 is not among them, so a zero result cannot
     * be mistaken for one of these errors.
     */
    public final static int ERROR_DENIED = 1;
    public final static int ERROR_TIMED_OUT = 2;
    public final static int ERROR_SERVER_ERROR = 3;
    public final static int ERROR_CANCELLED = 4;
    public final static int ERROR_FETCH_FAILED = 5;
    public final static int ERROR_PARSING_XML = 6;
    public final static int ERROR_CIRCULAR_CALLS = 7;
    public final static int ERROR_NO_INTERNET = 8;
    public final static int ERROR_NO_BILLING_SUPPORT = 9;

    public final static int ERROR_PURCHASE_FAILED = 10;

    /**
     * These share their numbers with HTTP status codes 201, 400, 401 and 500, so a response status
     * can be compared with them directly.
     */
    public final static int PASS_SENT_NOT_SAVED = 400;
    public final static int PASS_SENT_AUTH_TOKEN_TO_OLD = 401;
    public final static int PASS_SENT_SUCCEED = 201;
    public final static int PASS_SENT_SERVER_ERROR = 500;

    public final static String EXTRA_ACTION = "com.branetra.auth.utils.Consts.EXTRA_ACTION";
    public final static String ID = "ID";
    public final static String RESPONSE_BODY = "RESPONSE_BODY";
    public final static String NAV_ITEM = "NAV_ITEM";
    public final static String STATUS_CODE = "STATUS_CODE";
    public final static String SALES_MODULE = "SALES_MODULE";

    /**
     * 22 * 60 * 60 * 1000 = 79,200,000 milliseconds, which is 22 hours; the product fits in an
     * int, so the int multiplication does not overflow before the result widens to long.
     */
    public final static long VALID_TIME_SPAN = 22 * 60 * 60 * 1000;


    /**
     * Broadcast action names use the same qualified-name prefix as the extras above.
     */
    public final static String GLOBAL_AUTH_DENIED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_DENIED";
    public final static String GLOBAL_PURCHASE_FINISHED = "com.branetra.auth.utils.Consts.GLOBAL_PURCHASE_FINISHED";
    public final static String GLOBAL_PASS_SENT_FINISHED = "com.branetra.auth.utils.Consts.GLOBAL_PASS_SENT_FINISHED";
    public final static String GLOBAL_AUTH_PASSED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_PASSED";
    public final static String GLOBAL_AUTH_FAILED = "com.branetra.auth.utils.Consts.GLOBAL_AUTH_FAILED";
    public final static String GLOBAL_CACHE_CLEARED = "com.branetra.auth.utils.Consts.GLOBAL_CACHE_CLEARED";

    /**
     * Purchase states start at 0 for purchased, so unlike the error codes, 0 is a real value in
     * this group.
     */
    public final static int PURCHASE_STATE_PURCHASED = 0;
    public final static int PURCHASE_STATE_CANCELED = 1;
    public final static int PURCHASE_STATE_REFUSED = 2;

    public static final int UNKNOWN_NAV = 0;

}
