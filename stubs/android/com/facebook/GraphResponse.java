// Stand-in for the Facebook SDK's GraphResponse.
package com.facebook;

import org.json.JSONObject;

/**
 * Carries no error details, unlike the SDK's.
 */
public class GraphResponse {
    private final int code;
    private final JSONObject json;

    GraphResponse(int code, JSONObject json) {
        this.code = code;
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + code + ", graphObject: " + json + "}";
    }
}
