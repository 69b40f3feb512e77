package com.galvano.browser.model;

/**
 * A manager the engine sets up, starts and releases. Each returns 0 when there is nothing to do.
 */
public interface IManager {

    default int init() {
        return 0;
    }

    default int start() {
        return 0;
    }

    default int release() {
        return 0;
    }
}
