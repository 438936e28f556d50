package com.dornevex.net.json.replies;

/**
 * A store from the location list; field names must match the reply's keys.
 */
public class Store {
    /**
     * A key missing from the reply leaves its field at null or 0. Latitude and longitude come as
     * decimal numbers, for example 43.6532 and -79.3832.
     */
    private String name;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
