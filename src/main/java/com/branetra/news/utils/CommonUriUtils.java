package com.branetra.news.utils;

/**
 * Builds the endpoints from constants in IUris, with a fixed bucket and region. The system
 * properties news.s3.url and news.nc2.url (each ending in "/"), when set, replace the S3 and the
 * Newscloud server URIs.
 */
public class CommonUriUtils implements IUris {

    private final static String S3Bucket = NC2_S3BUCKET_HAZ;
    private final static String S3Uri = S3_URI_EUROPE;
    private final static String NewscloudServerUri = "http://cloud.host.example/haz";

    public static String getS3Bucket() {
        return S3Bucket;
    }

    public static String getS3ServerURI() {
        return System.getProperty("news.s3.url", S3Uri + S3Bucket + "/");
    }

    public static String getNewscloudServerUri() {
        return System.getProperty("news.nc2.url", NewscloudServerUri + "/");
    }
}
