package com.galvano.browser.event;

/**
 * Posted on the controller's bus when the main screen pauses.
 */
public class PauseEvent {
}
