/*
 * Compile-time constants shared across the app: the paywall switch and limits, the authentication
 * mode, server and storage endpoints and the push sender id.
 */
package com.branetra.news;

/** Class for application global constants */
public class Constants {

	public final static boolean METERED_PAYWALL_ACTIVE = false;

	public final static int PAYWALL_NUMBER_OF_DAYS = 30;

	public final static int PAYWALL_MAX_ALLOWED_ARTICLES = 10;

	public final static int AUTH_MODE = 0;

	public final static String NewscloudServerUri = "http://newscloud.example/app";

	public static final String S3Uri = "http://s3-eu-west-1.amazonaws.com/";
	public static final String S3Bucket = "example-bucket";

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";


}
