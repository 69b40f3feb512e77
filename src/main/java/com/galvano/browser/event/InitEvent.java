package com.galvano.browser.event;

/**
 * Posted on the controller's bus each time the main screen's deferred set-up runs.
 */
public class InitEvent {
}
