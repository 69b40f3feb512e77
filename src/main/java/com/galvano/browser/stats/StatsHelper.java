package com.galvano.browser.stats;

/**
 * StatEvent under the name the ad blocker uses.
 */
public class StatsHelper extends StatEvent {
}
