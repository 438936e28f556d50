/*
 * Declares one Retrofit call that posts a CouponRequest to the coupon endpoint and hands the
 * BaseReply-wrapped Coupon to the Callback.
 */
package com.dornevex.net;

import com.dornevex.net.json.replies.BaseReply;
import com.dornevex.net.json.replies.Coupon;
import com.dornevex.net.json.requests.CouponRequest;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface CouponService {
    @POST("/v3/offer/coupon")
    void getNewCoupon(@Body CouponRequest request, Callback<BaseReply<Coupon>> result);
}
