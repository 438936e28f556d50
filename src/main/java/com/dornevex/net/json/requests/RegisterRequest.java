/*
 * Holds registration details: first and last name, postal code, loyalty program opt-in, email and
 * a location string, with optional coordinates. Both constructors copy their arguments into fields
 * without checks.
 */
package com.dornevex.net.json.requests;

public class RegisterRequest {
    private String firstName;
    private String lastName;
    private String postalCode;
    private boolean loyaltyProgram;
    private String email;
    private String location;
    private double latitude;
    private double longitude;

    /**
     * Latitude and longitude stay 0.0 here, the same values a caller would get by passing a
     * position of 0, 0.
     */
    public RegisterRequest(String firstName, String lastName,
            String postalCode, boolean loyaltyProgram, String email, String location) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.postalCode = postalCode;
        this.loyaltyProgram = loyaltyProgram;
        this.email = email;
        this.location = location;
    }

    public RegisterRequest(String firstName, String lastName,
            String postalCode, boolean loyaltyProgram, String email, String location,
            double latitude, double longitude) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.postalCode = postalCode;
        this.loyaltyProgram = loyaltyProgram;
        this.email = email;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
