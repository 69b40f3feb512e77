package com.galvano.browser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The open-tab flags: hasFlag asks for every bit of its argument, as MainController's combined flags need. */
public class TabParamsTest {

    @Test
    public void hasFlagNeedsEveryBitAndTheNamedBitsReadTheirOwn() {
        // openInIncognitoTab's flags against the private-switch pair openWebPage tests for.
        KTabController.OpenParams incognito = new KTabController.OpenParams().setFlags(0xC0008000);
        assertTrue(incognito.hasFlag(0xC0008000));
        assertTrue(incognito.hasFlag(0x8000));
        assertFalse(incognito.hasFlag(0x80004000));
        assertTrue(incognito.isAnimated());
        assertFalse(incognito.isBackground());

        KTabController.OpenParams background = new KTabController.OpenParams().setFlags(0xA0010000);
        assertTrue(background.isBackground());
        assertFalse(background.isFromExternalApp());

        // A pop-up window's request: flags are added bit by bit.
        KTabController.TabParams popup = new KTabController.OpenParams().addFlags(8).addFlags(0x80000000);
        assertTrue(popup.hasFlag(0x80000008));
        assertTrue(popup.isPrivate());
        assertFalse(popup.hasFlag(0x80000040));
    }
}
