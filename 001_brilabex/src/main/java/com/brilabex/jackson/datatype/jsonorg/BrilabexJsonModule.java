package com.brilabex.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.json.PackageVersion;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsonorg.JSONArrayDeserializer;
import com.fasterxml.jackson.datatype.jsonorg.JSONArraySerializer;
import com.brilabex.json.SortedJSONObject;

import org.json.JSONArray;

/**
 * Jackson module registering the JSONArray and SortedJSONObject serializers and deserializers.
 */
public class BrilabexJsonModule extends SimpleModule {

    private final static long serialVersionUID = 1L;
    
    private final static String NAME = "BrilabexJsonOrgModule";
    
    public BrilabexJsonModule() {
        // The module reports Jackson core's package version under the name BrilabexJsonOrgModule.
        super(NAME, PackageVersion.VERSION);
        // We want some deserializers
        addDeserializer(JSONArray.class, JSONArrayDeserializer.instance);
        addDeserializer(SortedJSONObject.class, SortedJSONObjectDeserializer.instance);
        // And serializers too
        addSerializer(JSONArraySerializer.instance);
        addSerializer(SortedJSONObjectSerializer.instance);
    }
}
