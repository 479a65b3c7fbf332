package com.xd.sdklib.helper.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;

/**
 * Reads the answer's body as JSON: a 2xx JSON object goes to {@link #onSuccess(int, JSONObject)};
 * failures go to the callback that fits what the body holds.
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(int statusCode, JSONObject response) {
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
    }

    /** A status other than 2xx with an empty body. */
    public void onFailure(int statusCode) {
    }

    @Override
    public void sendResponse(int statusCode, String reason, String content) {
        Object json = null;
        JSONException parseError = null;
        if (content != null && !content.trim().isEmpty()) {
            try {
                json = new JSONTokener(content).nextValue();
            } catch (JSONException e) {
                parseError = e;
            }
        }

        if (statusCode >= 200 && statusCode < 300) {
            if (json instanceof JSONObject) {
                onSuccess(statusCode, (JSONObject) json);
            } else {
                onFailure(parseError != null ? parseError : new JSONException("not a JSON object"), content);
            }
            return;
        }

        IOException error = new IOException(statusCode + " " + reason);
        if (json instanceof JSONObject) {
            onFailure(error, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onFailure(error, (JSONArray) json);
        } else if (content == null || content.isEmpty()) {
            onFailure(statusCode);
        } else {
            super.sendResponse(statusCode, reason, content);
        }
    }
}
