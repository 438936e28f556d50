/*
 * Holds email, token and zipcode. Both constructors take email before token, and the two-argument
 * one sets zipcode to the empty string.
 */
package com.dornevex.net.json.requests;

public class LoginRequest {
    private String token;
    private String email;
    private String zipcode;

    public LoginRequest(String email, String token, String zipcode) {
        this.token = token;
        this.email = email;
        this.zipcode = zipcode;
    }

    public LoginRequest(String email, String token) {
        this.token = token;
        this.email = email;
        zipcode = "";
    }
}
