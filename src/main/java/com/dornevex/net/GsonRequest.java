/*
 * Volley request that sends an optional JSON body and turns the reply into an object of a
 * caller-supplied reflective Type with Gson. Instances come only from generatePost and
 * generateGet, because the constructor is private. parseNetworkResponse saves each response's
 * cookies in AppCookieManager before parsing, and getHeaders adds the cookies stored for the same
 * URL, so session state carries from one request to the next. The User-Agent is one static value
 * shared by all instances, set through setUserAgent.
 */
package com.dornevex.net;

import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class GsonRequest<T> extends Request<T> {

    private static final String TAG = "GsonReq";
    /** Charset for request. */
    private static final String PROTOCOL_CHARSET = "UTF-8";
    /**
     * Evaluates to "application/json; charset=UTF-8".
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    /**
     * Until setUserAgent is called, getHeaders puts a null User-Agent.
     */
    private static String USER_AGENT;
    /**
     * The Type Gson parses into; API passes a BaseReply<...> built with a TypeToken.
     */
    private Type messageType;
    private Response.Listener<T> listener;
    private byte[] requestBody;

    public static void setUserAgent(String agent) {
        GsonRequest.USER_AGENT = agent;
    }

    public static <T> GsonRequest generatePost(String url, Type messageType, @Nullable Response.Listener<T> listener, @Nullable Response.ErrorListener errorListener, @Nullable byte[] body) {
        // Returns null when url or messageType is null, so callers passing values that can be null
        // must check. A null listener just drops the parsed result, and a null body sends
        // Content-Length 0.
        if (url != null && messageType != null) {
            GsonRequest<T> request =  new GsonRequest<T>(Method.POST, url, errorListener);
            request.messageType = messageType;
            request.listener = listener;
            request.requestBody = body;
            Log.d("GsonRequest", "Sending PostRequest:" + request);
            return request;
        } else {
            return null;
        }
    }

    public static <T> GsonRequest generateGet(String url, Type messageType, Response.Listener<T> listener, Response.ErrorListener errorListener, Map<String, String> params) {
        // Unlike generatePost, there is no null check here, and a request is always returned.
        if (params != null) {
            boolean isFirst = true;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                    sb.append("?");
                } else {
                    sb.append("&");
                }

                String key = param.getKey();
                String value = param.getValue();
                try {
                    // Keys are appended as given and values URL-encoded: {q="a b", page="2"} gives
                    // "?q=a+b&page=2", in the map's iteration order.
                    sb.append(key).append("=").append(URLEncoder.encode(value, PROTOCOL_CHARSET));
                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this raw-value fallback is not reached in
                    // practice.
                    sb.append(key).append("=").append(value);
                }
            }

            // An empty map leaves sb empty and the URL unchanged.
            if (!sb.toString().equals("")) {
                url += sb.toString();
            }
        }

        GsonRequest<T> request = new GsonRequest<T>(Method.GET, url, errorListener);
        request.messageType = messageType;
        request.requestBody = null;
        request.listener = listener;
        Log.d("GsonRequest", "Sending GetRequest:" + request);
        return request;
    }

    private static Gson createGsonObject() {
        GsonBuilder builder = new GsonBuilder();
        // A default Gson with no custom adapters is built for each parsed response.
        Gson gson = builder.create();
        return gson;
    }

    private GsonRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    @Override
    protected void deliverResponse(T t) {
        // Volley calls this on its delivery thread with the parsed reply; a request built without
        // a listener discards it.
        if (listener != null) {
            listener.onResponse(t);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Cookies are saved before parsing, so they are kept even when the body turns out not to
        // be valid JSON.
        if (response != null && response.headers != null) {
            AppCookieManager cookieMan = AppCookieManager.getInstance();
            cookieMan.saveSessionCookies(getUrl(), response.headers);
        }

        Response<T> toReturn;
        try {
            // parseCharset reads the charset from Content-Type and falls back to Volley's default
            // when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Gson gson = GsonRequest.createGsonObject();
            T reply = gson.fromJson(jsonString, messageType);
            toReturn = Response.success(reply, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, which Volley hands to the error listener instead
            // of deliverResponse.
            toReturn = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Response contains malformed json data!");
            toReturn = Response.error(new ParseError(e));
        }
        return toReturn;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> baseHeaders = super.getHeaders();
        // Volley's base implementation returns an immutable empty map, so it is replaced with a
        // HashMap before any put.
        if (baseHeaders == null || baseHeaders.equals(Collections.emptyMap())) {
            baseHeaders = new HashMap<String, String>();
        }
        baseHeaders.put("Accept", "application/json");
        baseHeaders.put("User-Agent", USER_AGENT);
        baseHeaders.put("Host", getHost());
        baseHeaders.put("Accept-Encoding", "UTF-8");
        // Above SDK level 8 (FROYO), Content-Length comes from the body: no body gives "0", and a
        // 42-byte body gives "42".
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            if (getBody() == null)
                baseHeaders.put("Content-Length", "0");
            else
                baseHeaders.put("Content-Length", getBody().length + "");
        // Cookies are merged last, so a stored Cookie entry overrides any set earlier in this map.
        Map<String, String> savedCookies = AppCookieManager.getInstance().getSessionCookies(getUrl());
        baseHeaders.putAll(savedCookies);
        return baseHeaders;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }

    private String getHost() {
        final String url = getUrl();
        if (url == null || url.length() == 0) {
            return "";
        } else {
            int doubleslash = url.indexOf("//");
            if (doubleslash == -1) {
                doubleslash = 0;
            } else {
                doubleslash += 2;
            }
            int end = url.indexOf('/', doubleslash);
            end = end >= 0 ? end : url.length();
            return url.substring(doubleslash, end);
        }
    }
}
