package com.xd.sdklib.helper.http;

/**
 * Receives the answer to one request made through XDHTTPService. Each answer reaches exactly one
 * callback: the base callbacks do nothing, so subclasses override those they need.
 */
public class AsyncHttpResponseHandler {

    /** A 2xx answer. */
    public void onSuccess(int statusCode, String content) {
    }

    /** No answer came (refused, timed out), or the answer could not be read as expected. */
    public void onFailure(Throwable error, String content) {
    }

    /** An answer with a status other than 2xx. */
    public void onFailure(int statusCode, String reason, String content) {
    }

    /** Hands an answer that arrived to its callback. */
    public void sendResponse(int statusCode, String reason, String content) {
        if (statusCode >= 200 && statusCode < 300) {
            onSuccess(statusCode, content);
        } else {
            onFailure(statusCode, reason, content);
        }
    }
}
