/*
 * Implemented by types that can render themselves as a JSONObject.
 */
package com.obvalia.utils;

import org.json.JSONObject;

public interface JsonSource {
  public JSONObject toJson();
}
