package com.dornevex.net.json.requests;

public class TargetsRequest {
    private String tempId;

    /**
     * Only the temporary id is sent; the service reads it from the application.
     */
    public TargetsRequest(String tempId) {
        this.tempId = tempId;
    }
}
