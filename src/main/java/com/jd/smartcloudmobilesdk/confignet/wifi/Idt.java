/*
 * Gson, through the JsonAdapter, turns any JSON element into an Idt holding that element's text.
 * toJSONObject parses the text again when the block has to go into an org.json object. The text
 * itself is never changed after construction.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * An identity block (a device's d_idt or the cloud's c_idt), kept as the JSON it came in and
 * passed on unchanged.
 */
@JsonAdapter(Idt.Reader.class)
public final class Idt {

    private final String json;

    public Idt(String json) {
        this.json = json;
    }

    /**
     * Parses anew on every call, and malformed text surfaces as an unchecked
     * IllegalArgumentException.
     */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static final class Reader implements JsonDeserializer<Idt> {
        @Override
        public Idt deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
            // The element's toString gives Gson's compact JSON, so whitespace from the reply is
            // lost while keys and values stay.
            return new Idt(element.toString());
        }
    }
}
