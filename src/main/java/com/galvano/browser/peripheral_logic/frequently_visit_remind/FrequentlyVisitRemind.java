package com.galvano.browser.peripheral_logic.frequently_visit_remind;

import android.content.Context;

/**
 * Hook set up once the main screen is up; the program shows no reminder for often visited sites,
 * so it does nothing.
 */
public class FrequentlyVisitRemind {

    public void init(Context context) {
    }
}
