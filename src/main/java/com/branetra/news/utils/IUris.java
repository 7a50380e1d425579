/*
 * Groups endpoint constants as interface fields, which are implicitly public static final:
 * regional S3 base URIs, bucket names for the NC2 and NC1 setups, and server URIs for each setup.
 * CommonUriUtils implements this interface and joins S3_URI_EUROPE with NC2_S3BUCKET_HAZ to build
 * its S3 endpoint.
 */
package com.branetra.news.utils;

/**
 * This file lists all S3 buckets, server and newscloud URIs.
 */
public interface IUris {

    /**
     * These base URIs end in "/", so a bucket name can follow directly, which is how
     * CommonUriUtils uses them before it adds its own trailing "/".
     */
    String S3_URI_EUROPE = "http://s3-eu-west-1.amazonaws.com/";
    String S3_URI_CENTRAL_EUROPE = "http://s3-eu-central-1.amazonaws.com/";
    String S3UriUS = "http://s3.amazonaws.com/";

    /**
     * NC2 bucket names; the NC1 block below repeats most of these suffixes with different values.
     */
    String NC2_S3BUCKET_HAZ = "haz-live-eu";
    String NC2_S3BUCKET_KN = "kn-live-eu";
    String NC2_S3BUCKET_OZ = "oz-live-eu";
    String NC2_S3BUCKET_LN = "ln-live-eu";
    String NC2_S3BUCKET_SN = "sn-live-eu";
    String NC2_S3BUCKET_NP = "np-live-eu";
    String NC2_S3BUCKET_GT = "gt-live-eu";
    String NC2_S3BUCKET_WK = "com.branetra.news.wk";
    String NC2_S3BUCKET_DNN = "com.branetra.news.dnn";
    String NC2_S3BUCKET_MAZ = "maz-live";
    String NC2_S3BUCKET_HAZ_TEST = "newsserver2-europe-test";
    String NC2_S3BUCKET_HAZ_DEV = "haz-dev-live-eu";

    String NC1_S3BUCKET_HAZ = "haz_live";
    String NC1_S3BUCKET_KN = "kn-live";
    String NC1_S3BUCKET_OZ = "oz-live";
    String NC1_S3BUCKET_LN = "ln-live";
    String NC1_S3BUCKET_GT = "gt-live";
    String NC1_S3BUCKET_SN = "sn-live";
    String NC1_S3BUCKET_NP = "np-live";
    String NC1_S3BUCKET_WK = "wk-live";

    /**
     * Server URIs here carry no trailing "/", unlike the S3 base URIs above.
     */
    String NC2_SERVER_HAZ = "http://nc2.host.example/haz";
    String NC2_SERVER_KN = "http://nc2b.host.example/kn";
    String NC2_SERVER_OZ = "http://nc2b.host.example/oz";
    String NC2_SERVER_LN = "http://nc2b.host.example/ln";
    String NC2_SERVER_SN = "http://nc2b.host.example/sn";
    String NC2_SERVER_NP = "http://nc2b.host.example/np";
    String NC2_SERVER_GT = "http://nc2b.host.example/gt";
    String NC2_SERVER_DNN = "http://nc2.host.example/dnn";
    String NC2_SERVER_MAZ = "http://nc2b.host.example/maz";

    /**
     * NC2_SERVER_WK and NC1_SERVER_WK hold the same value.
     */
    String NC2_SERVER_WK = "http://press.host.example/news_wkproduction";

    String NC2_SERVER_HAZ_TEST = "";
    String NC2_SERVER_HAZ_DEV = "http://staging.host.example/haz";
    String NewscloudHazIntegration = "http://203.0.113.10:8080/news_hazintegration";

    /**
     * NC1 server URIs; NC1_SERVER_MAZ holds the same value as NC2_SERVER_MAZ.
     */
    String NC1_SERVER_HAZ = "http://nc1.host.example/news_haz_production";
    String NC1_SERVER_KN = "http://nc1.host.example/news_knproduction";
    String NC1_SERVER_OZ = "http://nc1.host.example/news_ozproduction";
    String NC1_SERVER_LN = "http://nc1.host.example/news_lnproduction";
    String NC1_SERVER_GT = "http://nc1.host.example/news_gtproduction";
    String NC1_SERVER_SN = "http://nc1.host.example/news_snproduction";
    String NC1_SERVER_NP = "http://nc1.host.example/news_npproduction";
    String NC1_SERVER_MAZ = "http://nc2b.host.example/maz";

    String NC1_SERVER_WK = "http://press.host.example/news_wkproduction";

    String S3BucketHazIntegration = "haz_test2";

    // place any URI or bucket you are using at your own risk here
    String S3BucketAuto = "";
    String S3UriAuto = "";
    String NewscloudServerUriAuto = "";
}
