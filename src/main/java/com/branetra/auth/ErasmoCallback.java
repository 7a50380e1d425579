/*
 * Adapts the boolean from AuthenticatorTask to OnAuthenticationFinished, passing the
 * authenticator's stored context on success and calling onNotAllowed otherwise.
 */
package com.branetra.auth;

class ErasmoCallback implements AuthenticatorTask.Callback {
    final Authenticator authenticator;
    final Authenticator.OnAuthenticationFinished callback;

    ErasmoCallback(Authenticator authenticator, Authenticator.OnAuthenticationFinished callback) {
        this.authenticator = authenticator;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean isAllowed) {
        if (isAllowed) {
            callback.onAllowed(authenticator.mContext);
        } else {
            callback.onNotAllowed();
        }
    }
}
