/*
 * Contract for types that serialize themselves into an org.json JSONObject.
 */
package com.jalrono.lib.components.json;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {

    JSONObject toJsonObject() throws JSONException;
    
}
