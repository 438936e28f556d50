/*
 * Public fields pairing a LoyaltyCard with the current Coupon.
 */
package com.dornevex.net.json.replies;

public class LoginResponse {
    public LoyaltyCard loyaltycard;
    public Coupon currentcoupon;
}
