/*
 * Test that publishes an ad SDK config whose included_classes entry names the launched activity
 * with banner_position left and top. It then checks that the shown banner's layout params carry
 * the matching RelativeLayout rules.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;

import android.widget.RelativeLayout;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.Rx;
import com.mobfox.sdk.bannerads.Banner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerPlacementTest {
    /**
     * The entry for the launched activity; BannerExcludedTest reuses it under excluded_classes.
     */
    static final String ACTIVITY = "{\"name\":\"com.lanvetor.DJMixPads.UnityPlayerActivity\",\"banner_position\":{\"x\":\"left\",\"y\":\"top\"}}";

    @Test
    public void adSdkConfigPlacesTheBannerForItsActivity() throws Throwable {
        Bus bus = new Bus(false);
        Bus.create(Bus.APP_JSON, Vungle.class, Mobfox.class);
        // Published between create and launch, so it precedes the activity's banner flow.
        Rx.publish("ad_sdk_config_json", "game", new JSONObject("{\"included_classes\":[" + ACTIVITY + "]}"));
        Bus.launch();
        Banner banner = (Banner) bus.next("banner_loaded").get("value");
        bus.next("banner_shown");
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        // getRules holds RelativeLayout.TRUE at the index of each rule added, as Substrate.addView
        // does here for TOP and LEFT.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
    }
}
