/*
 * Holds event parameters as a string-keyed map, with typed getters that coerce stored values, and
 * converts to and from org.json. toJsonObject recurses into nested Lists, Maps and ParamMaps.
 * fromJson recurses into JSONObjects and JSONArrays, producing HashMaps and ArrayLists. The map is
 * null only when the map constructor receives null; put and getMap then create it lazily, and
 * toJsonObject returns an empty object. The name field is kept apart from the map and is never
 * serialized.
 */
package com.obvalia.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParamMap {
    private Map<String, Object> values;
    private String name;

    public ParamMap() {
        values = new HashMap<String, Object>();
    }

    public ParamMap(Map<String, Object> values) {
        // The caller's map is wrapped, not copied, so later changes through either reference are
        // visible to the other.
        this.values = values;
    }

    public void put(String name, Object value) {
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int def) {
        Object val = values.get(name);
        // A missing key or null value returns def; a present value of an unsupported type, such as
        // a Double, returns 0. The long is narrowed by the cast, so 4294967297L becomes 1.
        return val != null ? (int) toLong(val) : def;
    }

    public long getLong(String name) {
        return getLong(name, 0);
    }

    public long getLong(String name, long def) {
        Object val = values.get(name);
        // Strings are parsed with Long.parseLong: "42" gives 42, while "4.2" throws
        // NumberFormatException.
        return val != null ? toLong(val) : def;
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean def) {
        Object val = values.get(name);
        // Integers and Longs are true when non-zero. Strings use Boolean.parseBoolean, so only
        // "true" in any case counts. Other types give false.
        return val != null ? toBoolean(val) : def;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String def) {
        Object val = values.get(name);
        // Non-string values are converted with toString, so an Integer 5 gives "5". def is used
        // only when the value is null.
        return toStr(val, def);
    }

    public JSONObject toJsonObject() {
        return values == null ? new JSONObject() : mapToJson(values);
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    /**
     * Returns the live backing map, so edits made through it change this ParamMap.
     */
    public Map<String, Object> getMap() {
        if (values == null) {
            values = new HashMap<>();
        }
        return values;
    }

    public static ParamMap fromJson(JSONObject obj) {
        // A null JSONObject gives null, not an empty ParamMap.
        if (obj == null) return null;
        Map<String, Object> map = jsonObjectToMap(obj);
        return new ParamMap(map);
    }

    private static long toLong(Object v) {
        if (v instanceof Long) return ((Long) v);
        if (v instanceof Integer) return ((Integer) v);
        if (v instanceof String) return Long.parseLong((String) v);
        return 0;
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Integer) return (Integer) v != 0;
        if (v instanceof Long) return (Long) v != 0;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return false;
    }

    private static String toStr(Object v, String def) {
        if (v != null) {
            return v instanceof String ? (String) v : v.toString();
        } else {
            return def;
        }
    }

    public static JSONObject mapToJson(Map<String, Object> values) {
        JSONObject obj = new JSONObject();
        try {
            for (String key : values.keySet()) {
                Object v = values.get(key);
                // Lists, Maps and ParamMaps become JSONArrays or JSONObjects recursively; other
                // values go straight to put. A JSONException, for example from a NaN double, is
                // rethrown as a RuntimeException.
                if (v instanceof List) {
                    obj.put(key, listToJsonArray((List)v));
                } else if (v instanceof Map) {
                    obj.put(key, mapToJson((Map) v));
                } else if (v instanceof ParamMap) {
                    obj.put(key, ((ParamMap)v).toJsonObject());
                } else {
                    obj.put(key, v);
                }
            }
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static JSONArray listToJsonArray(List<Object> list) {
        JSONArray array = new JSONArray();
        for (Object o : list) {
            if (o instanceof List) {
                array.put(listToJsonArray((List)o));
            } else if (o instanceof Map) {
                array.put(mapToJson((Map) o));
            } else if (o instanceof ParamMap) {
                array.put(((ParamMap)o).toJsonObject());
            } else {
                array.put(o);
            }
        }
        return array;
    }

    private static Map<String, Object> jsonObjectToMap(JSONObject obj) {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // JSONObject.NULL is neither an array nor an object, so it is stored in the map as
                // that value rather than as null.
                Object val = obj.get(key);
                if (val instanceof JSONArray) {
                    map.put(key, jsonArrayToList((JSONArray)val));
                } else if (val instanceof JSONObject) {
                    map.put(key, jsonObjectToMap((JSONObject)val));
                } else {
                    map.put(key, val);
                }
            }
            return map;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors jsonObjectToMap for arrays: nested arrays become ArrayLists, and nested objects
     * become HashMaps.
     */
    private static ArrayList<Object> jsonArrayToList(JSONArray array) {
        try {
            ArrayList<Object> list = new ArrayList<>();
            int size = array.length();
            for (int i=0; i<size; i++) {
                Object val = array.get(i);
                if (val instanceof JSONArray) {
                    list.add(jsonArrayToList((JSONArray)val));
                } else if (val instanceof JSONObject) {
                    list.add(jsonObjectToMap((JSONObject)val));
                } else {
                    list.add(val);
                }
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The name is not part of toJsonObject or toString output.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
