package com.allator.conn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a form-encoded body "k1=v1&k2=v2" from alternating addName/addVal calls. Pairs keep
 * their order and duplicate names are kept, so a builder that is reused sends every pair it was
 * given. build() can be called any number of times.
 */
public class ParamsBuilder {

    private final List<String> names = new ArrayList<>();
    private final List<String> values = new ArrayList<>();

    public ParamsBuilder addName(String name) {
        names.add(name);
        return this;
    }

    public ParamsBuilder addVal(String val) {
        values.add(val);
        return this;
    }

    public ParamsBuilder addVal(int val) {
        return addVal(String.valueOf(val));
    }

    public ParamsBuilder addVal(long val) {
        return addVal(String.valueOf(val));
    }

    /**
     * Each value is URL-encoded as UTF-8; a null value goes out empty ("auth_key=").
     */
    public String build() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append('&');
            String val = values.get(i);
            sb.append(names.get(i)).append('=').append(val == null ? "" : encode(val));
        }
        return sb.toString();
    }

    private static String encode(String val) {
        try {
            return URLEncoder.encode(val, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
