package com.allator;

import okhttp3.MediaType;

/**
 * Values every loader sends or uses to build request bodies.
 */
public class Constants {

    /** Sent as "api_key" with every request. */
    public static final String API_KEY = "allator-wb";

    public static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType IMAGE = MediaType.parse("image/*");
    public static final MediaType VIDEO = MediaType.parse("video/mp4");
}
