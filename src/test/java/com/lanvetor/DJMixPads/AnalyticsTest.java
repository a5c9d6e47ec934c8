/*
 * Robolectric test that follows game and ad events from a launched activity into analytics events
 * on the bus. It checks the sdk_info versions, a level system event and its session count, merged
 * log data, ad-availability and show events, and a second session once every activity has stopped.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;

import com.ad.wrapper.Rx;
import com.ssd.analytics.EventGenerator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void gameAndAdEventsReachTheAnalyticsWithTheirSessions() throws Throwable {
        Bus bus = new Bus(false);
        ActivityController<UnityPlayerActivity> app = Bus.launch();
        bus.next("session_start");
        // Matches on event_name as well as on id; the expected version equals the one in the
        // versions object of Bus.APP_JSON.
        Map<String, Object> sdkInfo = bus.next("analytic_custom_event", "event_name", "sdk_info");
        assertEquals("5.0.0", ((Map<?, ?>) sdkInfo.get("map")).get("vungle"));

        EventGenerator.generateStartLevelEvent("forest", "easy");
        Map<String, Object> level = bus.next("analytic_system_event");
        // The expected name joins level_start, the level and the mode with dots and adds a _sys
        // suffix.
        assertEquals("level_start.forest.easy_sys", level.get("event_name"));
        // sessions_json is the string from SessionManager.getSessionsJson; so far there is one
        // session.
        assertEquals(1, new JSONObject((String) level.get("sessions_json")).getInt("sessions_count"));

        EventGenerator.generateSetCustomData(Collections.singletonMap("player", "p1"));
        EventGenerator.generateLogEvent("bought", new HashMap<>(Collections.singletonMap("item", "sword")));
        Map<String, String> expected = new HashMap<>();
        expected.put("item", "sword");
        expected.put("player", "p1");
        // The log event carries its own data merged with the custom data set just before it.
        assertEquals(expected, bus.next("analytic_log_event").get("map"));
        EventGenerator.generateLogEvent("cheat_sys");
        // Still one: the cheat_sys log call, whose name ends in _sys, added no analytic_log_event
        // when counted.
        assertEquals(1, bus.count("analytic_log_event"));

        // first rewinds the cursor, because this event may have been published before the log
        // events already passed.
        Map<String, Object> available = bus.first("analytic_ad_event", "event_name", "interstitial_is_available_sys");
        Map<String, String> loads = new HashMap<>();
        loads.put("ad_net", "Vungle");
        loads.put("requests", "1");
        assertEquals(loads, available.get("map"));
        // Searches from the start of the history again, so a ready event that came earlier still
        // counts before the show request.
        bus.first("interstitial_ready", true);
        Rx.publish("show_interstitial", "game");
        Map<String, Object> shown = bus.next("analytic_ad_event", "event_name", "interstitial_show_sys");
        assertEquals(Collections.singletonMap("ad_net", "Vungle"), shown.get("map"));

        // Every activity stopped, then one starts: a new session.
        app.pause().stop();
        app.start();
        bus.next("session_start");
        EventGenerator.generateButtonClickEvent("play");
        Map<String, Object> click = bus.next("analytic_system_event");
        // The new session raises sessions_count to 2 in the next system event.
        assertEquals(2, new JSONObject((String) click.get("sessions_json")).getInt("sessions_count"));
    }
}
