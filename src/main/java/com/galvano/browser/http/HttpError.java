package com.galvano.browser.http;

/**
 * A failed HTTP request: no connection, an I/O error, or a reply whose status is not 2xx.
 */
public class HttpError extends Exception {

    public HttpError(String message) {
        super(message);
    }
}
