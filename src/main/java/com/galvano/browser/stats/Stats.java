package com.galvano.browser.stats;

/**
 * StatEvent under the name the custom-rule interface uses.
 */
public class Stats extends StatEvent {
}
