/*
 * Runs each GET or POST on a new thread named XDHTTPService: the thread opens an HttpURLConnection
 * to the URL after resolve may have swapped its origin, writes any entity body, reads the whole
 * body as UTF-8, then passes status, reason and body to handler.sendResponse. An IOException on
 * that thread, such as a refused connection or a timeout, goes to handler.onFailure(e, null)
 * instead, and no response is dispatched. Callbacks therefore run on the worker thread, not the
 * caller's.
 */
package com.xd.sdklib.helper;

import com.xd.sdklib.helper.http.AsyncHttpResponseHandler;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Makes the SDK's HTTP requests off the caller's thread and hands each answer to its handler on
 * the request's thread.
 *
 * The system property {@code sdk.api.host} (for example {@code http://127.0.0.1:8765}), when set,
 * replaces the scheme and host of every URL, so the API can be pointed at another server.
 */
public class XDHTTPService {
    private static final String HOST_PROPERTY = "sdk.api.host";
    private static final int TIMEOUT_MS = 15000;

    /**
     * The first parameter gets '?' and the rest '&', each key and value URL-encoded as UTF-8. For
     * example, {a=1, b=x y} turns url into url?a=1&b=x+y. Because '?' is always added, url must
     * not already carry a query.
     */
    public static void get(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        try {
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
            send("GET", url + query, null, null, handler);
        } catch (UnsupportedEncodingException e) {
            // Unlike every other failure, this one reaches the handler on the caller's thread,
            // because no worker thread has started yet.
            handler.onFailure(e, null);
        }
    }

    public static void post(String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
        send("POST", url, entity, contentType, handler);
    }

    /**
     * Makes one thread per request, with no pool and no limit on how many run at once.
     */
    private static void send(final String method, final String url, final HttpEntity entity,
                             final String contentType, final AsyncHttpResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String reason;
                String body;
                try {
                    // resolve runs on the worker thread, so the host property is read when the
                    // request is made, not when it is queued.
                    HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
                    try {
                        connection.setRequestMethod(method);
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        // Output is enabled only for a body, so a GET sends none; the stream is
                        // closed before getResponseCode so that the body is fully written.
                        if (entity != null) {
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", contentType);
                            OutputStream out = connection.getOutputStream();
                            entity.writeTo(out);
                            out.close();
                        }
                        // getResponseCode sends the request if it has not gone yet and blocks, up
                        // to the timeouts, for the status line.
                        status = connection.getResponseCode();
                        reason = connection.getResponseMessage();
                        // For a status of 400 or more, getInputStream throws, so the error stream
                        // is read instead; it can be null, and read turns null into "".
                        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                        body = read(in);
                    } finally {
                        // Disconnects even when writing or reading throws, so the connection is
                        // not left open.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // The return keeps sendResponse from running, so a failed request reaches only
                    // onFailure.
                    handler.onFailure(e, null);
                    return;
                }
                // Runs outside the try, so an exception thrown by a handler callback is not
                // treated as a request failure.
                handler.sendResponse(status, reason, body);
            }
        }, "XDHTTPService").start();
    }

    private static String resolve(String url) throws IOException {
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.isEmpty()) {
            return url;
        }
        return host + new URL(url).getFile();
    }

    /**
     * Buffers the whole stream in memory in 4096-byte reads and always decodes it as UTF-8,
     * whatever charset the response declares.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
