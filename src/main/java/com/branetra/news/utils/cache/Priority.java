package com.branetra.news.utils.cache;

/**
 * Job priorities for the job queue (higher runs first). HIGH also makes the fetcher jobs skip a
 * fresh cached copy and ask the server.
 */
public class Priority {
    public static final int LOW = 1;
    public static final int MID = 5;
    public static final int HIGH = 10;
}
