package com.galvano.browser.screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: mvn -B -q test -Dtest=Start [-Dinput="URL or words"]. Starts the
 * program from its launcher activity, submits the input in the address bar, prints what the
 * screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BrowserActivity activity = Screen.start();
        String input = System.getProperty("input", "");
        if (!input.isEmpty()) {
            Screen.submit(activity, input);
        }
        System.out.print(Screen.dump(activity));
        File png = new File("target/screen.png");
        Screen.png(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
