package com.galvano.browser.event;

/**
 * Posted on the controller's bus when the user quits the browser.
 */
public class ExitEvent {
}
