/*
 * Public fields carrying a token string and a LoyaltyCard.
 */
package com.dornevex.net.json.replies;

public class RegisterResponse {
    public String token;
    public LoyaltyCard loyaltycard;
}
