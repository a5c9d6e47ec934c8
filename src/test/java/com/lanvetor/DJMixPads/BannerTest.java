/*
 * Test of the default banner flow after launch. After setting a refresh rate of 1000, it walks the
 * enable, get, load, loaded, size and shown events. It checks that the banner sits bottom-centre
 * in a Substrate next to its close cross, and that a scheduled show_banner arrives within 15
 * seconds.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import com.mobfox.sdk.bannerads.Banner;
import com.ad.wrapper.Rx;
import com.ssd.utils.Substrate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    @Test
    public void mobfoxBannerIsShownAtTheBottomCentreWithItsCrossAndRefreshed() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        // Set before the flow starts, so the scheduled show_banner checked below follows this
        // rate.
        Rx.publish("set_banner_refresh_rate", "game", 1000);
        assertEquals(true, bus.next("banner_enable").get("value"));
        Banner banner = (Banner) bus.next("banner_get").get("value");
        bus.next("banner_load");
        assertEquals(banner, bus.next("banner_loaded").get("value"));
        // The height and width published on the bus, 50 and 320, come one after the other.
        assertEquals(50, bus.next("banner_height").get("value"));
        assertEquals(320, bus.next("banner_width").get("value"));
        assertEquals("Mobfox", bus.next("banner_shown").get("sender"));

        assertTrue(banner.isShown());
        Substrate substrate = (Substrate) banner.getParent();
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        // Bottom and horizontal centre are Substrate's fallbacks and also AdInstance's defaults
        // when no banner_position is set.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        assertNotNull(BannerTest.cross(substrate));

        long shown = bus.time();
        // The sender distinguishes a scheduled reshow from the failure retry in BannerFailureTest.
        assertEquals("Banner@Scheduled", bus.next("show_banner").get("sender"));
        assertTrue(bus.time() - shown < 15000);
        bus.next("banner_shown");
    }

    /** The banner's close cross, inside its container in the substrate. */
    static View cross(Substrate substrate) {
        // Returns the first child that is a RelativeLayout with exactly one child, taking that one
        // child as the cross; returns null if there is none.
        for (int i = 0; i < substrate.getChildCount(); i++) {
            View child = substrate.getChildAt(i);
            if (child instanceof RelativeLayout && ((RelativeLayout) child).getChildCount() == 1) {
                return ((RelativeLayout) child).getChildAt(0);
            }
        }
        return null;
    }
}
