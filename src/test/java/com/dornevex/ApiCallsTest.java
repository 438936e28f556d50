/*
 * Calls the app's API helpers and its Retrofit account service straight at the shared ShopServer,
 * with no screens, checking payloads, reply codes and messages for registration, coupons, login
 * checks, targets, stores, device logs, file downloads and session cookies. Each Volley call gets
 * a Reply that is both success and error listener and records whichever callback fires; await()
 * runs the looper through Host until one has. Every test instance has its own Volley queue, and
 * the cookie test builds another with a HurlStack that records headers.
 */
package com.dornevex;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dornevex.net.API;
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
import com.dornevex.stubserver.ShopServer;
import com.dornevex.stubserver.ShopTestRunner;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(ShopTestRunner.class)
public class ApiCallsTest {

    /** What a call handed back: the payload, and the code and message of a failed reply or Volley's error. */
    static class Reply<T> implements API.SuccessListener<T>, API.ErrorListener<T> {
        /**
         * Volatile so a flag set by a callback is seen by the polling in await().
         */
        volatile boolean done;
        boolean succeeded;
        T payload;
        int code;
        String message;
        VolleyError error;

        @Override
        public void onSuccess(T response) {
            payload = response;
            // Only onSuccess sets succeeded; both error paths leave it false.
            succeeded = done = true;
        }

        @Override
        public void onRequestError(int errorCode, String errorMessage, T response) {
            code = errorCode;
            message = errorMessage;
            // A failed reply may still carry a payload, as the 1021 coupon reply below does.
            payload = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            error = volleyError;
            // Transport and HTTP status failures land here, leaving code 0 and message null.
            done = true;
        }

        Reply<T> await() {
            // A reply that never comes fails the test instead of hanging it.
            assertTrue(Host.idleUntil(() -> done));
            return this;
        }
    }

    /**
     * JUnit makes a new instance per test, so each test gets a fresh queue.
     */
    private final RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());

    private static String email(String name) {
        // The nanoTime suffix keeps e-mails unique across tests on the shared server.
        return name + System.nanoTime() + "@shop.example";
    }

    @Test
    public void registerGivesTokenAndCardThenRefusesTheSameEmail() {
        String email = email("register");
        Reply<RegisterResponse> reply = new Reply<RegisterResponse>();
        API.register(queue, reply, reply, new RegisterRequest("Ann", "Lee", "M5V 1A1", true, email, "Downtown"));
        assertTrue(reply.await().succeeded);
        ShopServer.Account account = ShopTestRunner.SERVER.account(email);
        assertEquals(account.token, reply.payload.token);
        assertEquals(account.cardNumber, reply.payload.loyaltycard.loyaltyCard);
        // A new registration starts on the "red" tier.
        assertEquals("red", reply.payload.loyaltycard.tier);

        Reply<RegisterResponse> again = new Reply<RegisterResponse>();
        API.register(queue, again, again, new RegisterRequest("Ann", "Lee", "M5V 1A1", true, email, "Downtown"));
        // A second sign-up with the same e-mail is a reply error, code 1000, not a Volley error.
        assertFalse(again.await().succeeded);
        assertEquals(1000, again.code);
        assertEquals("user already exists", again.message);
    }

    @Test
    public void couponAndVerifyLoginCarryTheCurrentCouponOrTheirErrorCode() {
        String email = email("coupon");
        ShopServer.Account account = ShopTestRunner.SERVER.addAccount(email, "M5V 1A1", "silver");
        Reply<Coupon> before = new Reply<Coupon>();
        API.verifyLogin(queue, before, before, new LoginRequest(email, account.token));
        assertTrue(before.await().succeeded);
        // Before any coupon exists, the check succeeds with a null payload.
        assertNull(before.payload);

        Reply<Coupon> coupon = new Reply<Coupon>();
        API.getCoupon(queue, coupon, coupon, new CouponRequest(account.token));
        assertTrue(coupon.await().succeeded);
        assertEquals(account.currentCoupon().barCode, coupon.payload.getBarCode());
        assertEquals(account.currentCoupon().title, coupon.payload.getTitle());
        assertEquals(account.currentCoupon().value, coupon.payload.getValue());

        Reply<Coupon> login = new Reply<Coupon>();
        // The three-argument request also carries the postal code; its reply holds the current
        // coupon.
        API.verifyLogin(queue, login, login, new LoginRequest(email, account.token, "M5V 1A1"));
        assertTrue(login.await().succeeded);
        assertEquals(account.currentCoupon().barCode, login.payload.getBarCode());

        Reply<Coupon> still = new Reply<Coupon>();
        API.getCoupon(queue, still, still, new CouponRequest(account.token));
        assertFalse(still.await().succeeded);
        assertEquals(1021, still.code);
        assertEquals("offer still valid", still.message);
        // Asking again while the coupon is valid gives code 1021 together with that same coupon.
        assertEquals(account.currentCoupon().barCode, still.payload.getBarCode());

        Reply<Coupon> wrong = new Reply<Coupon>();
        API.verifyLogin(queue, wrong, wrong, new LoginRequest(email, "not-the-token"));
        assertFalse(wrong.await().succeeded);
        // A wrong token gives 401 through onRequestError, not through Volley.
        assertEquals(401, wrong.code);
        assertEquals("invalid token", wrong.message);
    }

    @Test
    public void theAccountServiceAsksForACouponToo() {
        ShopServer.Account account = ShopTestRunner.SERVER.addAccount(email("service"), "M5V 1A1", "red");
        final List<BaseReply<Coupon>> replies = new ArrayList<BaseReply<Coupon>>();
        // The Retrofit service makes its own request apart from the Volley queue; the reply is
        // collected in the list that the wait polls.
        Century21Application.getAccountService().getCoupon(new CouponRequest(account.token), new Callback<BaseReply<Coupon>>() {
            @Override
            public void success(BaseReply<Coupon> reply, retrofit.client.Response response) {
                replies.add(reply);
            }

            @Override
            public void failure(RetrofitError error) {
                fail(error.toString());
            }
        });
        assertTrue(Host.idleUntil(() -> !replies.isEmpty()));
        assertEquals(account.currentCoupon().barCode, replies.get(0).getResponse().getBarCode());
    }

    @Test
    public void targetsStoresAndDeviceLogReachTheServer() {
        Reply<ImageTarget[]> targets = new Reply<ImageTarget[]>();
        API.getTargets(queue, targets, targets, new TargetsRequest("temp-1"));
        assertTrue(targets.await().succeeded);
        List<String> names = new ArrayList<String>();
        for (ImageTarget t : targets.payload) {
            names.add(t.getName());
            assertTrue(t.getVersion() > 0);
            // Every target's dat URL is the server base plus "files/", its name and ".dat".
            assertEquals(ShopTestRunner.SERVER.baseUrl() + "files/" + t.getName() + ".dat", t.getDatUrl());
        }
        // Other tests raise versions on the shared server: the names stay.
        assertTrue(names.containsAll(Arrays.asList("storefront", "poster", "catalogue")));

        Reply<Store[]> stores = new Reply<Store[]>();
        API.getStoreLocations(queue, stores, stores);
        assertTrue(stores.await().succeeded);
        // The list size and the first store's name and coordinates are fixed on the server;
        // coordinates are compared within 1e-9.
        assertEquals(5, stores.payload.length);
        assertEquals("Downtown", stores.payload[0].getName());
        assertEquals(43.6532, stores.payload[0].getLatitude(), 1e-9);
        assertEquals(-79.3832, stores.payload[0].getLongitude(), 1e-9);

        int logs = ShopTestRunner.SERVER.deviceLogs().size();
        Reply<DeviceLogRequest> log = new Reply<DeviceLogRequest>();
        API.logDeviceInfo(queue, log, log, new DeviceLogRequest("35", "Robo", "4", "WIFI", "fast", "temp-1"));
        assertTrue(log.await().succeeded);
        // The server's Gson classes are not the sandbox's: read its bodies as text.
        List<?> bodies = ShopTestRunner.SERVER.deviceLogs();
        assertEquals(logs + 1, bodies.size());
        // The new log is at index logs, the size taken before the call.
        assertTrue(bodies.get(logs).toString().contains("\"deviceModel\":\"Robo\""));
    }

    @Test
    public void downloadFileHandsOverTheBytesOrTheError() {
        Reply<byte[]> file = new Reply<byte[]>();
        API.downloadFile(queue, file, file, ShopTestRunner.SERVER.baseUrl() + "files/poster.dat");
        assertTrue(file.await().succeeded);
        // The bytes must equal the server's own data for that target.
        assertArrayEquals(ShopServer.targetDat("poster"), file.payload);

        Reply<byte[]> missing = new Reply<byte[]>();
        API.downloadFile(queue, missing, missing, ShopTestRunner.SERVER.baseUrl() + "files/none.dat");
        assertFalse(missing.await().succeeded);
        // A missing file arrives through onErrorResponse, with the HTTP 404 in its
        // networkResponse.
        assertEquals(404, missing.error.networkResponse.statusCode);
    }

    @Test
    public void cookiesTheServerSetsGoBackOnTheNextRequest() {
        final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
        final List<String> set = Collections.synchronizedList(new ArrayList<String>());
        RequestQueue recording = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack() {
            @Override
            public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
                // Records the Cookie header the request carries before it is sent, then the
                // name=value part of any Set-Cookie in the reply.
                sent.add(request.getHeaders().get("Cookie"));
                HttpResponse response = super.performRequest(request, additionalHeaders);
                Header cookie = response.getFirstHeader("Set-Cookie");
                set.add(cookie == null ? null : cookie.getValue().split(";")[0]);
                return response;
            }
        });
        // Two store requests and then a login check make three requests through one queue.
        for (int i = 0; i < 2; i++) {
            Reply<Store[]> stores = new Reply<Store[]>();
            API.getStoreLocations(recording, stores, stores);
            assertTrue(stores.await().succeeded);
        }
        Reply<Coupon> login = new Reply<Coupon>();
        // The login is expected to fail; await only waits for any callback, so the third request
        // has been made.
        API.verifyLogin(recording, login, login, new LoginRequest(email("cookie"), "none"));
        login.await();

        // The session is the first reply's Set-Cookie, or, when none came back, the cookie the
        // first request already carried.
        String session = set.get(0) != null ? set.get(0) : sent.get(0);
        assertTrue(session.startsWith("SESSION="));
        // The second and third requests both send that cookie and get none back, so one session
        // spans all three.
        assertEquals(Arrays.asList(session, session), sent.subList(1, 3));
        assertEquals(Arrays.asList(null, null), set.subList(1, 3));
    }
}
