/*
 * On an 800 dp wide landscape tablet, set by the Robolectric qualifiers, the banner first reports
 * banner_enable false. It then loads and reports a 728 × 90 size before banner_shown.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletBannerTest {
    @Test
    public void aWideTabletGetsTheLargeBanner() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        assertEquals(false, bus.next("banner_enable").get("value"));
        bus.next("banner_loaded");
        assertEquals(90, bus.next("banner_height").get("value"));
        assertEquals(728, bus.next("banner_width").get("value"));
        bus.next("banner_shown");
    }
}
