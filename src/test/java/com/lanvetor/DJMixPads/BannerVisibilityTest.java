/*
 * Test that banner_visible false disables and hides a shown banner, and that banner_visible true
 * enables it again, requests show_banner and shows it.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ad.wrapper.Rx;
import com.mobfox.sdk.bannerads.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerVisibilityTest {
    @Test
    public void bannerVisibleHidesAndShowsTheBannerAgain() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        Banner banner = (Banner) bus.next("banner_loaded").get("value");
        bus.next("banner_shown");
        assertTrue(banner.isShown());

        Rx.publish("banner_visible", "game", false);
        bus.next("banner_disable");
        // Drives the main looper for 200 ms so the hide is applied on the main thread before the
        // check.
        bus.run(200);
        assertFalse(banner.isShown());

        // Only the value differs from the hide request above; the sender stays game.
        Rx.publish("banner_visible", "game", true);
        bus.next("banner_enable");
        bus.next("show_banner");
        bus.next("banner_shown");
        assertTrue(banner.isShown());
    }
}
