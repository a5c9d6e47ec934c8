/*
 * Registers Vungle as the only ad source, so no banner can fill. The test expects
 * banner_substrate_remove no sooner than 10 s after start, then a banner height of 0 and
 * banner_disable. start is read before Bus.create, so the 10 s also covers setup.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertTrue;

import com.ad.vungle.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoBannerSourceTest {
    @Test
    public void withNoBannerSourceTheSubstrateGoesAfter10Seconds() throws Throwable {
        Bus bus = new Bus(false);
        long start = System.currentTimeMillis();
        Bus.create(Bus.APP_JSON, Vungle.class);
        Bus.launch();
        bus.next("substrate_remove");
        assertTrue(bus.time() - start >= 10000);
        bus.next("banner_height", 0);
        bus.next("banner_disable");
    }
}
