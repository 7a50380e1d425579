/*
 * Constants for the stage, test and production base addresses of the auth service, plus four
 * percent-encoded templates built on the production base.
 */
package com.branetra.auth.erasmo;

public interface AuthUris {

    String BASE_AUTO = "";

    String HAZ_BASE_DEV = "https://auth-stage.newsportal.example/app/";

    //production
    String HAZ_BASE_PROD = "https://auth.newsportal.example/app/";

    //test
    String HAZ_BASE_TEST = "https://auth-stage.newsportal.example/app/";

    /**
     * This template and the three after it always start from the production base, whatever base a
     * caller otherwise uses.
     */
    String MY_ABO = HAZ_BASE_PROD + "gui%2Fmyabo%3Fudid%3D%25s";
    String MY_ABO_WITH_TOKEN = HAZ_BASE_PROD + "gui%2Fmyabo%3Fauthtoken%3D%25s%26udid%3D%25s";
    String LOGIN = HAZ_BASE_PROD + "gui%2Flogin%3Fudid%3D%25s%26area%3D%25s";
    String LOGIN_WITH_TOKEN = HAZ_BASE_PROD + "gui%2Flogin%3Fudid%3D%25s%26area%3D%25s%26authtoken%3D%25s";
}
