package com.tencent.cloud.tuikit.engine.impl.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class ParamsParse {
    public static JSONArray StringToJSONArray(String json) throws JSONException {
        return new JSONArray(json);
    }

    /**
     * Throws when the index is out of range or the element is not of the given type.
     */
    public static <T> T getParamFromJSONArray(JSONArray array, int index, Class<T> type) throws JSONException {
        return type.cast(array.get(index));
    }
}
