package com.galvano.browser.home.network;

/**
 * Turns a server or asset reply into home data.
 */
public interface IHomeDataParser<T> {

    T parse(String content) throws HomeDataParseException;

    class HomeDataParseException extends Exception {
        public HomeDataParseException(String message) {
            super(message);
        }
    }
}
