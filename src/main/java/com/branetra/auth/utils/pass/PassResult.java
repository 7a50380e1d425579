package com.branetra.auth.utils.pass;

import com.branetra.auth.erasmo.ErasmoResult;

import retrofit2.Response;

/**
 * The outcome of a pass check-in. Once the server's answer is set, its status is the one the
 * server wrote into the body (201 created, 401 token too old, 400/500 errors); the HTTP code of
 * that answer is always 200. Without an answer the status is the one given (600 no purchase data,
 * 400 no product, -1 no connection, or the HTTP code of a failed request).
 */
public class PassResult {

    private final int mStatus;
    private final String mMessage;
    private Response<ErasmoResult> mResponse;

    public PassResult(int status, String message) {
        mStatus = status;
        mMessage = message;
    }

    public void setResponse(Response<ErasmoResult> response) {
        mResponse = response;
    }

    public int getStatus() {
        if (mResponse != null && mResponse.body() != null) {
            return mResponse.body().getStatusCode();
        }
        return mStatus;
    }

    @Override
    public String toString() {
        return "PassResult status: " + getStatus() + ", message: " + mMessage
                + (mResponse != null && mResponse.body() != null ? ", result: " + mResponse.body() : "");
    }
}
