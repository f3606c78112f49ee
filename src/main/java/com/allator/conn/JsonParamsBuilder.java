package com.allator.conn;

import com.google.gson.JsonObject;

/**
 * Builds the text of one JSON object. A name added again replaces its earlier value.
 */
public class JsonParamsBuilder {

    private final JsonObject json = new JsonObject();

    public JsonParamsBuilder addEntry(String name, String value) {
        json.addProperty(name, value);
        return this;
    }

    public JsonParamsBuilder addEntry(String name, int value) {
        json.addProperty(name, value);
        return this;
    }

    public JsonParamsBuilder addEntry(String name, JsonObject value) {
        json.add(name, value);
        return this;
    }

    public String build() {
        return json.toString();
    }
}
