/*
 * Purchase stages, each with a base number from which error codes are offset.
 */
package com.branetra.auth.erasmo;

public enum ErrorCode {

    ERROR_STATE_PURCHASE_INIT(110),
    ERROR_STATE_PURCHASE_STARTED(120),
    ERROR_STATE_PURCHASE_DONE(130),
    ERROR_STATE_PURCHASE_PASS_CHECK_IN(140),
    ERROR_STATE_PURCHASE_CONSUME(150),
    ERROR_STATE_PURCHASE_TRACK(160);

    private final int completeState;

    ErrorCode(int completeState) {
        this.completeState = completeState;
    }

    public String code(int errorNo) {
        // Adds the error number to the stage base, e.g. ERROR_STATE_PURCHASE_DONE.code(5) gives
        // "135".
        return Integer.toString(completeState + errorNo);
    }
}
