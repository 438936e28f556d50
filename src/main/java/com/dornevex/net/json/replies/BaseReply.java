package com.dornevex.net.json.replies;

/**
 * Class to represent a json response with a status
 * header.
 */
public class BaseReply<T> {
    /**
     *  Status code of json reply.
     */
    private int code;

    /**
     *  Status message of json reply.
     */
    private String message;

    /**
     * Response of a given request.
     */
    private T response;

    /**
     * Fields have no setters and are filled from the JSON reply, so their names must match its
     * keys.
     */
    public int getStatusCode() {
        return code;
    }

    public String getStatusMessage() {
        return message;
    }

    public T getResponse() {
        return response;
    }
}
