/*
 * Volley calls parseNetworkResponse on a worker thread to turn the raw bytes into text, then
 * passes the result to deliverResponse, which hands it to the listener.
 */
package com.evlerex.android.kpoptube.lib.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evlerex.android.kpoptube.lib.TextCodec;

/** A request whose body is decoded with TextCodec before it is delivered. */
public class DecodedStringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public DecodedStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Always decodes as UTF-8 through TextCodec, whatever charset the response headers name;
        // parseCacheHeaders lets the queue's cache follow the server's caching headers.
        return Response.success(TextCodec.decode(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
