/*
 * Shallow-copies every top-level key of srcObj into tagObj, replacing values under the same key;
 * nothing happens if either is null, and a failing put is logged and skipped so later keys still
 * copy.
 */
package com.obvalia.network.statistics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMerger {

    public static void copyJson(JSONObject srcObj, JSONObject tagObj) {
        if(srcObj != null && tagObj != null) {
            Iterator<String> iterator = srcObj.keys();

            while(iterator.hasNext()) {
                String key = iterator.next();

                try {
                    tagObj.put(key, srcObj.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
