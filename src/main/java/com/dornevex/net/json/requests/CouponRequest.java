/*
 * Holds a token and an optional tempId; the one-argument constructor leaves tempId null.
 */
package com.dornevex.net.json.requests;

public class CouponRequest {
    private String token;
    private String tempId;

    public CouponRequest(String token) {
        this.token = token;
    }

    public CouponRequest(String token, String tempId) {
        this.token = token;
        this.tempId = tempId;
    }
}
