/*
 * Builds and caches three Gson instances on first request, each turning Date fields into ISO 8601
 * text through ISO8601Serializer. getInstance serializes only fields marked @Expose, while
 * getSignatureInstance has no such filter and includes every field.
 * getExcludeCustomFieldIdInstance behaves like getInstance but also drops any field named
 * custom_field_id through the nested strategy.
 */
package com.drabelia.android;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class GsonInstance {

    private static Gson gson;
    private static Gson gsonExcludeCustomFieldId;
    private static Gson signatureGson;
    public static Gson getInstance() {
        if (gson == null) {
            gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new ISO8601Serializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        }

        return gson;
    }

    public static Gson getSignatureInstance() {
        if (signatureGson == null) {
            signatureGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ISO8601Serializer()).create();
        }

        return signatureGson;
    }

    public static Gson getExcludeCustomFieldIdInstance() {
        if (gsonExcludeCustomFieldId == null) {
            gsonExcludeCustomFieldId = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new ISO8601Serializer())
                    .setExclusionStrategies(new ExcludeCustomFieldIdStrategy())
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
        }

        return gsonExcludeCustomFieldId;
    }

    public static class ExcludeCustomFieldIdStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Matches on the field name alone, in any class, and logs each skipped field through
            // ConditionalLog.i.
            if (f.getName().equals("custom_field_id")) {
                ConditionalLog.i("GsonInstance", f.toString());
            }
            return (f.getName().equals("custom_field_id"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }
}
