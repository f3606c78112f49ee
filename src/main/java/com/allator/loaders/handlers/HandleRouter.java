package com.allator.loaders.handlers;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;

/**
 * Handles the body of a successful response. BaseHandler sets the context before the call is
 * enqueued; handlers use it for their broadcasts.
 */
public abstract class HandleRouter {

    /**
     * Time of the last connection failure shown to the user, shared by all handlers.
     */
    public static AtomicLong lastFailureTime = new AtomicLong(0);

    protected Context context;

    public static void setLastFailureTime(AtomicLong lastFailureTime) {
        HandleRouter.lastFailureTime = lastFailureTime;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    protected abstract void handle(Response response) throws Exception;

    /**
     * Called by BaseHandler when an HTTP error body carried an error text. Does nothing here.
     */
    protected void onError() {
    }

    /**
     * Snake-case JSON keys. Dates are "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC (or a bare day), which
     * Gson's default date adapter reads as ISO 8601, the Z as UTC.
     */
    protected Gson createGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
    }
}
