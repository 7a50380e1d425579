package com.branetra.auth.wksso;

/**
 * The answer of the Weser-Kurier single sign-on check: state "OK" for valid credentials, prod the
 * products they include ("news" or "newsepaper"), and a message.
 */
public class WKSSOResult {

    private String state;
    private String prod;
    private String message;

    public String getState() {
        return state;
    }

    public String getProd() {
        return prod;
    }

    public String getMessage() {
        return message;
    }
}
