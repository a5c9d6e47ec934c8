/*
 * Follows one interstitial from init through show and back to ready with the default sources, then
 * repeats the round with the ready delay set to zero. In between it checks three things: a second
 * show of the used ad fails with a "fail show" message, readiness returns no sooner than 10 s
 * after the close, and exactly one restart_timer and at least ten interstitial_after_time events
 * occur on the way.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.wrapper.Rx;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void interstitialLoadsShowsAndIsReadyAgainAfterTheDelay() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        assertEquals("Vungle", bus.next("interstitial_init").get("sender"));
        bus.next("load_interstitial_network");
        bus.next("interstitial_loaded");
        bus.first("commercial_interstitial_ready", true);
        bus.first("interstitial_ready", true);
        Rx.publish("is_commercial_loaded", "game");
        assertEquals(true, bus.next("commercial_is_loaded").get("value"));

        Rx.publish("show_interstitial", "game");
        bus.next("show_interstitial_network");
        bus.next("interstitial_shown");
        bus.next("interstitial_ready", false);
        // The shown ad is used up: nothing is playable until the next load.
        Rx.publish("show_interstitial_network", "game");
        assertTrue(bus.next("interstitial_failed").get("value").toString().startsWith("fail show"));

        bus.next("interstitial_closed");
        long closed = bus.time();
        bus.next("load_interstitial_network");
        bus.next("interstitial_loaded");
        bus.next("interstitial_ready", true);
        assertTrue(bus.time() - closed >= 10000);
        assertEquals(1, bus.count("restart_timer"));
        assertTrue(bus.count("interstitial_after_time") >= 10);

        // With interstitial_delay 0, the ad is ready again as soon as it is loaded after each close.
        Field delay = Class.forName("com.ad.wrapper.AdManager").getDeclaredField("DELAY");
        delay.setAccessible(true);
        // The DELAY field of com.ad.wrapper.AdManager is reached by name through reflection.
        // setLong with a null target works only if the field is static and of type long, and a
        // rename would make this step throw.
        delay.setLong(null, 0);
        Rx.publish("show_interstitial", "game");
        bus.next("interstitial_shown");
        bus.next("interstitial_closed");
        bus.next("interstitial_ready", true);
    }
}
