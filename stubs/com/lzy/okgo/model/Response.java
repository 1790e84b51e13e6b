// Small stand-in for the OkGo HTTP library (com.lzy.okgo), written for this app over OkHttp.
// Called members only.
package com.lzy.okgo.model;

/** Outcome of a request as handed to the callback: the converted body, or the error. */
public class Response<T> {

    private final T body;
    private final int code;
    private final String message;
    private final Throwable exception;

    public Response(T body, int code, String message, Throwable exception) {
        this.body = body;
        this.code = code;
        this.message = message;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /** HTTP status, or -1 when no response arrived. */
    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public Throwable getException() {
        return exception;
    }
}
