package com.branetra.news;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	public static final String APPLICATION_ID = "com.branetra.news.haz";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "haz";
	public static final int VERSION_CODE = 502;
	public static final String VERSION_NAME = "3.7.4";
}
