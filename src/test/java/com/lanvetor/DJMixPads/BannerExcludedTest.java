/*
 * Test that sets the wrapper up with the two ad modules and publishes an ad SDK config that lists
 * the launched activity as excluded. It then checks that the banner is hidden by the
 * excluded-class rule and is never shown within a second.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.Rx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerExcludedTest {
    @Test
    public void adSdkConfigHidesTheBannerInAnExcludedActivity() throws Throwable {
        Bus bus = new Bus(false);
        Bus.create(Bus.APP_JSON, Vungle.class, Mobfox.class);
        // Published after create but before launch, so the config is already on the bus when the
        // activity comes up.
        Rx.publish("ad_sdk_config_json", "game", new JSONObject("{\"excluded_classes\":[" + BannerPlacementTest.ACTIVITY + "]}"));
        Bus.launch();
        assertEquals("Banner@ExcludedClass", bus.next("banner_visible", false).get("sender"));
        bus.run(1000);
        assertEquals(0, bus.count("banner_shown"));
    }
}
