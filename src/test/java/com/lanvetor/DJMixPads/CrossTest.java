/*
 * Checks that, once a banner is loaded and shown, clicking the cross that BannerTest.cross finds
 * in the banner's parent Substrate is followed by a cross_clicked event and then by
 * show_inner_inapp.
 */
package com.lanvetor.DJMixPads;

import com.mobfox.sdk.bannerads.Banner;
import com.ssd.utils.Substrate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossTest {
    @Test
    public void tappingTheCrossAsksForTheInnerInApp() throws Throwable {
        Bus bus = new Bus(false);
        Bus.launch();
        Banner banner = (Banner) bus.next("banner_loaded").get("value");
        bus.next("banner_shown");
        BannerTest.cross((Substrate) banner.getParent()).performClick();
        bus.next("cross_clicked");
        bus.next("show_inner_inapp");
    }
}
