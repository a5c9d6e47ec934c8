/*
 * Drives the flex ad through init, load, show and an early close, with Vungle and Mobfox as the ad
 * sources. The test publishes the game's requests on Rx and then expects the wrapper's events in
 * order. A close is followed by a fresh load_flex_network and flex_loaded.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.Rx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlexTest {
    @Test
    public void flexLoadsShowsAndClosesOnRequest() throws Throwable {
        Bus bus = new Bus(false);
        Bus.create(Bus.APP_JSON, Vungle.class, Mobfox.class);
        Bus.launch();
        bus.next("flex_init");
        bus.next("load_flex_network");
        bus.next("flex_loaded");
        Rx.publish("load_flex_network", "game"); // an ad is playable already
        assertEquals("Vungle", bus.next("flex_loaded").get("sender"));

        Rx.publish("show_flex", "game");
        bus.next("show_flex_network");
        bus.next("flex_shown");
        long shown = bus.time();
        Rx.publish("close_flex", "game");
        bus.next("close_flex_network");
        bus.next("flex_close");
        // The 1000 ms bound equals VunglePub.AD_LENGTH_MS, after which a played ad would end on
        // its own as a full view.
        assertTrue(bus.time() - shown < 1000); // closed before the end of a full view
        bus.next("load_flex_network");
        bus.next("flex_loaded");
    }
}
