/*
 * Robolectric test that first waits for a shown banner and a ready interstitial. It then publishes
 * disable_ad and ad_disabled, and expects the banner to be zero-sized, disabled and hidden, and a
 * later show_interstitial to produce no network show within a second.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ad.wrapper.Rx;
import com.mobfox.sdk.bannerads.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsOffTest {
    @Test
    public void disablingAdsRemovesTheBannerAndStopsInterstitials() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        bus.next("interstitial_ready", true);
        Banner banner = (Banner) bus.first("banner_loaded", null).get("value");
        bus.next("banner_shown");

        Rx.publish("disable_ad", "game");
        Rx.publish("ad_disabled", "game");
        bus.next("banner_height", 0);
        bus.next("banner_width", 0);
        bus.next("banner_disable");
        assertFalse(banner.isShown());

        Rx.publish("show_interstitial", "game");
        bus.run(1000);
        // Counts over the whole recorded history, so a network show at any time during the test
        // would fail this check.
        assertEquals(0, bus.count("show_interstitial_network"));
    }
}
