/*
 * Checks the rewarded ad with Vungle and Mobfox and an app JSON without crosspromo_parameters.
 * Before launch, a show request only logs "is not ready". After launch the ad is ready only once
 * loaded, and a full view gives a reward of 3 and then a reload. After a failure, the next load
 * comes at least 15 s later.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;
import com.ad.wrapper.Rx;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
    @Test
    public void rewardedIsReadyOnlyOnceLoadedRewardsAFullViewAndRetriesAfterAFailure() throws Throwable {
        Bus bus = new Bus(false);
        // An app JSON may come without crosspromo_parameters.
        Bus.create(Bus.APP_JSON.replace("\"crosspromo_parameters\":{\"rewarded\":false},", ""), Vungle.class, Mobfox.class);
        Rx.publish("show_rewarded", "game");
        bus.run(300);
        // The 300 ms run lets the request be handled before the log is read.
        assertTrue(ShadowLog.getLogsForTag("SSDLOG-Wrapper-rv").stream().anyMatch(log -> log.msg.equals("is not ready")));

        Bus.launch();
        bus.next("rewarded_init");
        bus.next("load_rewarded_network");
        bus.next("rewarded_loaded");
        bus.next("rewarded_ready", true);
        List<Object> ids = bus.ids();
        assertTrue(ids.indexOf("rewarded_loaded") < ids.indexOf("rewarded_ready"));

        bus.run(5000); // show requests are throttled to one in 5 s
        Rx.publish("show_rewarded", "game");
        bus.next("show_rewarded_network");
        bus.next("rewarded_shown");
        bus.next("rewarded_ready", false);
        assertEquals(3, bus.next("rewarded_rewarded").get("value"));
        bus.next("rewarded_closed");
        bus.next("load_rewarded_network");
        bus.next("rewarded_ready", true);
        // The analytics map carries the reward as the string "3", while rewarded_rewarded carries
        // the number 3.
        Map<String, Object> complete = bus.first("analytic_ad_event", "event_name", "rewarded_video_complete_sys");
        assertEquals("3", ((Map<?, ?>) complete.get("map")).get("reward"));

        Rx.publish("rewarded_failed", "game");
        bus.next("rewarded_failed");
        long failed = bus.time();
        bus.next("load_rewarded_network");
        assertTrue(bus.time() - failed >= 15000);
    }
}
