package com.galvano.browser;

/**
 * Commands go through MainController.sendCommand by number: 1 stop, 2 reload, 3 back, 4 forward,
 * 5 home, 6 menu, 7 tab switcher, 8 open tab, 9 open in new tab, 10-12 and 20 a message for the
 * web view, 13 open in foreground, 14 download image, 15 page info, 16 add bookmark, 17 add to
 * favorites, 18 share image, 19 share URL, 21 menu item, 22 image in incognito, 23 share image as
 * file.
 */
public interface Command {

    /**
     * Sees every command before MainController handles it; returning true from beforeCommand
     * consumes it. afterCommand runs on every filter once a command that was not consumed has run.
     */
    interface Filter {
        boolean beforeCommand(int command, Object... args);

        void afterCommand(int command, Object... args);
    }
}
