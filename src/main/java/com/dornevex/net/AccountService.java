/*
 * Declares Retrofit calls for the account and coupon endpoints; each posts its request object as
 * the body through the adapter's converter and hands the parsed BaseReply to the Callback
 * asynchronously. Paths are relative to the endpoint of the RestAdapter that builds this
 * interface.
 */
package com.dornevex.net;

import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.replies.LoginResponse;
import com.dornevex.net.json.replies.RegisterResponse;
import com.dornevex.net.json.requests.CouponRequest;
import com.dornevex.net.json.requests.LoginRequest;
import com.dornevex.net.json.requests.RegisterRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface AccountService {
    /**
     * The callback takes a raw BaseReply, so no payload type is given for parsing.
     */
    @POST("/v3/account/token")
    void getToken(@Body LoginRequest login, Callback<BaseReply> result);

    @POST("/v3/account/signup")
    void register(@Body RegisterRequest registration, Callback<BaseReply<RegisterResponse>> result);

    @POST("/v3/account/login")
    void verifyLogin(@Body LoginRequest loginRequest, Callback<BaseReply<LoginResponse>> result);

    @POST("/v3/offer/coupon")
    void getCoupon(@Body CouponRequest request, Callback<BaseReply<Coupon>> result);
}
