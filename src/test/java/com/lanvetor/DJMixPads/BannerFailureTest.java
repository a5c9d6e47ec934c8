/*
 * Test that sets the wrapper up with an empty inventory hash and expects a no_fill banner failure.
 * It then checks that the retry show_banner comes at least 15 seconds later and that no banner is
 * shown.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerFailureTest {
    @Test
    public void aFailedBannerIsAskedForAgainAfter15Seconds() throws Throwable {
        Bus bus = new Bus(false);
        Bus.create(Bus.appJson("app", ""), Vungle.class, Mobfox.class);
        Bus.launch();
        assertEquals("no_fill", bus.next("banner_failed").get("value"));
        // The publication time of banner_failed, the event next has just returned.
        long failed = bus.time();
        // next waits up to Bus.WAIT_MS, 20 seconds, which leaves room for the 15-second retry.
        assertEquals("Banner@Fail", bus.next("show_banner").get("sender"));
        assertTrue(bus.time() - failed >= 15000);
        assertEquals(0, bus.count("banner_shown"));
    }
}
