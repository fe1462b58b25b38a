/*
 * Stand-in for the OkGo HTTP library: the result handed to callbacks, written for this project.
 */
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;

    /** body is the converted answer, or null for a failed request. */
    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
