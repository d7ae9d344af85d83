/*
 * Converts between JSON text and HashMaps with org.json, and flattens a bean's getters into a map
 * of strings. Round trips are lossy: getJsonObject returns object values as strings and array
 * elements as longs.
 */
package com.brilerix.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{

    /**
     * Tries the text as a JSON array first, storing each element as a long under its index as a
     * string: "[5,7]" gives {"0"=5, "1"=7}. If that throws, including on a non-numeric element, it
     * parses an object and stores each value through getString, so {"n":1} gives {"n"="1"}. Null,
     * blank or unparsable text yields an empty map. An array that fails part-way keeps the entries
     * added before the failure.
     */
    public static HashMap<String,Object> getJsonObject(String jsonTe){
        HashMap<String,Object> map = new HashMap<String,Object>();

        if(jsonTe != null && !jsonTe.trim().equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(jsonTe);
                if(jsonArray.length() > 0){
                    for (int i = 0; i < jsonArray.length(); i++) {
                        map.put(i + "",jsonArray.getLong(i));
                    }
                }
            } catch (JSONException ejson) {
                try {
                    JSONObject jobj = new JSONObject(jsonTe);
                    Iterator iterator = jobj.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object value = jobj.getString(key);
                        map.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return map;
    }

    public static String getJsonString(HashMap<String,Object> hashMap){
        String json = "";

        // Null and empty maps both give "" rather than "{}".
        if(hashMap != null && hashMap.size() > 0){
            JSONObject jobj = new JSONObject(hashMap);
            json = jobj.toString();
        }

        return json;
    }

    /**
     * Invokes, with no arguments, every method declared directly on the object's class whose name
     * starts with "get". Inherited getters are not seen. A declared "get" method that needs
     * arguments or is not accessible makes invoke throw to the caller.
     */
    public static Map<String, Object> beanToMap(Object obj)
            throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException {
        Map<String, Object> params = new HashMap<String, Object>(0);
        Method[] methods = obj.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("get")) {
                // The whole name is lower-cased before "get" is dropped, so getUserName gives the
                // key "username". Values are stored as their string form, and null becomes "".
                String name = methods[i].getName().toLowerCase().substring(3);
                Object value = methods[i].invoke(obj);
                params.put(name, value == null ? "" : value + "");
            }
        }

        return params;
    }

}
