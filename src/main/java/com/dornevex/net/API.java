/*
 * Builds and queues the app's Volley requests to the shop backend, one static method per endpoint.
 * Most methods serialize a request object to JSON with Gson, post it through GsonRequest with a
 * TypeToken naming the BaseReply wrapper expected back, and add it to the caller's RequestQueue.
 * Each parsed reply passes through a listener from generateListener: a reply with status 200 and
 * message "ok" goes to SuccessListener, and any other reply goes to ErrorListener.onRequestError.
 * Network and parse failures reach the same ErrorListener through Volley's onErrorResponse.
 * downloadFile skips the status check and hands over raw bytes.
 */
package com.dornevex.net;

import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.ImageTarget;
import com.dornevex.net.json.replies.RegisterResponse;
import com.dornevex.net.json.replies.Store;
import com.dornevex.net.json.requests.CouponRequest;
import com.dornevex.net.json.requests.DeviceLogRequest;
import com.dornevex.net.json.requests.LoginRequest;
import com.dornevex.net.json.requests.RegisterRequest;
import com.dornevex.net.json.requests.TargetsRequest;
import com.dornevex.pages.ImageTargetDownloadService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class API {
    /**
     * The endpoint URLs below are built from this value when the class is initialized, so the
     * api.url system property must be set before API is first used; later changes have no effect
     * on them.
     */
    public static final String API_URL = System.getProperty("api.url", "https://api.shop.example:50121/api/");

    private static final String STAGING_URL = "http://stage.agency.example/api/";
    private static final String LIVE_URL = "https://api.shop.example:50121/api/";
    private static final String LIVE_TEST_URL = "https://api.shop.example:50122/api/";
    private static final String LOGIN_URL = API_URL + "1.0/account/login";
    private static final String REGISTER_URL = API_URL + "v3/account/signup";
    private static final String OFFERS_URL = API_URL + "v3/offer/coupon";
    private static final String IMAGETARGETS_URL = API_URL + "1.0/image/imagetargets";
    private static final String STORES_URL = API_URL + "v2/location/get";
    private static final String LOG_URL = API_URL + "v3/deviceinformation/log";

    /**
     * Example: on SDK level 21 this is "ShopApp-Android-21".
     */
    public static final String USER_AGENT = "ShopApp-Android-" + Build.VERSION.SDK_INT;

    public static void downloadFile(RequestQueue requestPool, SuccessListener<byte[]> successListener, ErrorListener<byte[]> errorListener, String url) {
        // generateBaseListener forwards the response unchanged, so any bytes the server returns
        // count as success; only Volley-level failures reach the error listener.
        Response.Listener<byte[]> listener = generateBaseListener(successListener, errorListener);
        // The raw bytes of the GET go to the listener; errors go to the error listener.
        ImageTargetDownloadService.ByteArrayRequest req = new ImageTargetDownloadService.ByteArrayRequest(url, listener, errorListener);
        // Tagging with the queue lets a caller cancel this request, with others tagged the same
        // way, through requestPool.cancelAll(requestPool).
        req.setTag(requestPool);
        requestPool.add(req);
    }

    public static void register(RequestQueue requestPool, SuccessListener<RegisterResponse> successListener, ErrorListener<RegisterResponse> errorListener, RegisterRequest request) {
        Response.Listener<BaseReply<RegisterResponse>> listener = generateListener(successListener, errorListener);
        Gson gson = new Gson();
        // getBytes() uses the platform default charset, which on Android is UTF-8, the charset
        // GsonRequest declares in its content type.
        String json = gson.toJson(request);
        // The anonymous TypeToken subclass keeps the generic argument at run time, so Gson can
        // build the RegisterResponse inside BaseReply.
        Type messageType = new TypeToken<BaseReply<RegisterResponse>>() {}.getType();
        // generatePost returns null only for a null URL or type; both are fixed here, so req is
        // never null.
        GsonRequest req = GsonRequest.generatePost(REGISTER_URL, messageType, listener, errorListener, json.getBytes());
        req.setTag(requestPool);
        requestPool.add(req);
    }

    public static void getCoupon(RequestQueue requestPool, SuccessListener<Coupon> successListener, ErrorListener<Coupon> errorListener, CouponRequest request) {
        Response.Listener<BaseReply<Coupon>> listener = generateListener(successListener, errorListener);
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Type messageType = new TypeToken<BaseReply<Coupon>>() {}.getType();
        GsonRequest req = GsonRequest.generatePost(OFFERS_URL, messageType, listener, errorListener, json.getBytes());
        req.setTag(requestPool);
        requestPool.add(req);
    }

    /**
     * The login reply is read with the same BaseReply<Coupon> type as getCoupon, so
     * successListener receives its payload as a Coupon.
     */
    public static void verifyLogin(RequestQueue requestPool, SuccessListener<Coupon> successListener, ErrorListener<Coupon> errorListener, LoginRequest request) {
        Response.Listener<BaseReply<Coupon>> listener = generateListener(successListener, errorListener);
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Type messageType = new TypeToken<BaseReply<Coupon>>() {}.getType();
        GsonRequest req = GsonRequest.generatePost(LOGIN_URL, messageType, listener, errorListener, json.getBytes());
        req.setTag(requestPool);
        requestPool.add(req);
    }

    public static void getTargets(RequestQueue requestPool, SuccessListener<ImageTarget[]> successListener, ErrorListener<ImageTarget[]> errorListener, TargetsRequest request) {
        Response.Listener<BaseReply<ImageTarget[]>> listener = generateListener(successListener, errorListener);
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Type messageType = new TypeToken<BaseReply<ImageTarget[]>>() {}.getType();
        GsonRequest req = GsonRequest.generatePost(IMAGETARGETS_URL, messageType, listener, errorListener, json.getBytes());
        // The tag here is the request object, not the queue, so cancelAll(requestPool) does not
        // reach it; cancelling needs this request as the tag.
        req.setTag(req);
        requestPool.add(req);
    }

    public static void getStoreLocations(RequestQueue requestPool, SuccessListener<Store[]> successListener, ErrorListener<Store[]> errorListener) {
        Response.Listener<BaseReply<Store[]>> listener = generateListener(successListener, errorListener);
        Type messageType = new TypeToken<BaseReply<Store[]>>() {}.getType();
        // Null params leave STORES_URL without a query string, and the GET carries no body.
        GsonRequest req = GsonRequest.generateGet(STORES_URL, messageType, listener, errorListener, null);
        req.setTag(requestPool);
        requestPool.add(req);
    }

    public static void logDeviceInfo(RequestQueue requestPool, SuccessListener<DeviceLogRequest> successListener, ErrorListener<DeviceLogRequest> errorListener, DeviceLogRequest request) {
        Response.Listener<BaseReply<DeviceLogRequest>> listener = generateListener(successListener, errorListener);
        Gson gson = new Gson();
        String json = gson.toJson(request);
        Type messageType = new TypeToken<BaseReply<DeviceLogRequest>>() {}.getType();
        // The reply payload is parsed back into a DeviceLogRequest.
        GsonRequest req = GsonRequest.generatePost(LOG_URL, messageType, listener, errorListener, json.getBytes());
        req.setTag(requestPool);
        requestPool.add(req);
    }

    public enum ResponseCodes {
        /**
         * val() gives the number compared with BaseReply.getStatusCode(); in this class only
         * SUCCESS is checked, by isSuccessful.
         */
        SUCCESS(200), INVALID_TOKEN(401), USER_ALREADY_EXISTS(1000), LOYALTY_REJECTED(1001), USER_REQUESTED_OFFERS_BEFORE(1002), NO_OFFERS_LEFT(1020), OFFER_STILL_VALID(1021);

        private int val;
        ResponseCodes(int value) {
            val = value;
        }
        public final int val() {
            return val;
        }
    }

    private static boolean isSuccessful(BaseReply reply) {
        // Both checks must pass: code 200 with message "Error" counts as failure, as does "ok"
        // with code 1002; the message is compared ignoring case, so "OK" passes.
        return (reply.getStatusCode() == ResponseCodes.SUCCESS.val()) && reply.getStatusMessage().equalsIgnoreCase("ok");
    }

    private static <T> Response.Listener<BaseReply<T>> generateListener(final SuccessListener<T> successListener, final ErrorListener<T> errorListener) {
        Response.Listener<BaseReply<T>> listener = new Response.Listener<BaseReply<T>>() {
            @Override
            public void onResponse(BaseReply< T> response) {
                // Success unwraps the payload; failure passes code, message and any payload
                // together, so callers can act on codes such as NO_OFFERS_LEFT (1020).
                if (isSuccessful(response))
                    successListener.onSuccess(response.getResponse());
                else
                    errorListener.onRequestError(response.getStatusCode(), response.getStatusMessage(), response.getResponse());
            }
        };
        return listener;
    }

    private static <T> Response.Listener<T> generateBaseListener(final SuccessListener<T> successListener, final ErrorListener<T> errorListener) {
        Response.Listener<T> listener = new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                successListener.onSuccess(response);
            }
        };
        return listener;
    }

    /**
     * Receives only the unwrapped payload, or the raw bytes for downloadFile.
     */
    public interface SuccessListener<T> {
        void onSuccess(T response);
    }

    //some care about request-specific errors
    public interface ErrorListener<T> extends com.android.volley.Response.ErrorListener {
        @Override
        void onErrorResponse(VolleyError volleyError);

        /**
         * Called for replies that parsed but failed isSuccessful; onErrorResponse covers transport
         * and parse failures, so implementers handle both.
         */
        void onRequestError(int errorCode, String errorMessage, T response);
    }
}
