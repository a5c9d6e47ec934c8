/*
 * Passes an empty first value to Bus.appJson so that VunglePub.init fails. The test checks that
 * the failure is logged under SSDLOG-Vungle and that no interstitial, rewarded or flex init
 * occurs. A banner is still shown, and its banner_shown event marks the point at which the init
 * events are counted.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ad.mobfox.Mobfox;
import com.ad.vungle.Vungle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VungleInitFailureTest {
    @Test
    public void aFailedInitIsLoggedAndInitsNoAd() throws Throwable {
        Bus bus = new Bus(false);
        Bus.create(Bus.appJson("", "hash"), Vungle.class, Mobfox.class);
        Bus.launch();
        bus.next("banner_shown");
        assertTrue(ShadowLog.getLogsForTag("SSDLOG-Vungle").stream().anyMatch(log -> log.msg.startsWith("Vungle init failed")));
        assertEquals(0, bus.count("interstitial_init") + bus.count("rewarded_init") + bus.count("flex_init"));
    }
}
