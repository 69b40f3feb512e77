/*
 * Drives EngineController's home data load against a local HTTP server. It checks that the
 * server's JSON updates the shared HomeData, with the versions and the group count read from the
 * reply. It then checks that HomeDataManager answers a later HOME_DATA request from memory before
 * load returns.
 */
package com.galvano.browser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.browser.EngineController;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.screen.Screen;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's home data comes from the bundled asset, then the server, and is kept in the memory cache. */
@RunWith(RobolectricTestRunner.class)
public class HomeDataLoadTest {
    private final LocalServer server = new LocalServer();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverDataReplacesTheAssetAndIsCached() throws Exception {
        Screen.settle();
        server.handle("/home", request -> new LocalServer.Response(200, "application/json",
                "{\"setting_version\":7,\"settings\":[{}],\"group_version\":7,\"groups\":[{},{}]}"
                        .getBytes(StandardCharsets.UTF_8)));
        // The URL already carries a query because the request is expected to append its own
        // parameters with "&", as the language check below shows.
        Screen.setMetaData("home_data_url", server.start() + "/home?v=1");

        // The HomeData object is fetched before the load and read afterwards, so the load is
        // expected to update this same object in place.
        HomeData home = EngineController.getInstance().getHomeData();
        EngineController.getInstance().loadHomeData();
        // The result may arrive through the main looper, so the loop sleeps and drains it. It runs
        // at most 500 times 10 ms, about 5 seconds, until group_version 7 appears.
        for (int i = 0; i < 500 && home.getGroupVersion() != 7; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, home.getSettingVersion());
        assertEquals(2, home.getGroups().size());
        assertTrue(server.requests().get(0).query.contains("&language="));

        // A later load answers at once from memory (then asks the server again).
        final List<String> answers = new ArrayList<String>();
        HomeDataManager.getInstance().load(new ImageRequest<HomeData>(HomeDataManager.HomeDataType.HOME_DATA),
                new LoadListener<HomeData>() {
                    public void onLoadSuccess(ImageRequest<HomeData> r) {
                        answers.add(r.isFromCache() + " " + r.getData().getGroupVersion());
                    }

                    public void onLoadFail(ImageRequest<HomeData> r, Exception e) {
                    }
                });
        // The list is read right after load, so the listener must have run synchronously; "true"
        // is isFromCache and 7 is the cached group version.
        assertEquals("true 7", answers.get(0));
    }
}
