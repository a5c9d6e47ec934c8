/*
 * Launches UnityPlayerActivity and checks that a UnityPlayer is the first child of its content
 * view and that app_json and ad_enabled are sent. Each lifecycle step, a landscape configuration
 * change and a back press are each forwarded as an event whose value is the activity or the new
 * Configuration. A second launch after destroy forwards its own resume, but app_json and
 * ad_enabled are not sent again.
 */
package com.lanvetor.DJMixPads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startSetsTheBusUpOnceAndForwardsTheLifecycle() throws Throwable {
        Bus bus = new Bus(false);
        ActivityController<UnityPlayerActivity> app = Bus.launch();
        UnityPlayerActivity activity = app.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);

        assertEquals("unity", ((JSONObject) bus.next("app_json").get("value")).getString("project_type"));
        bus.next("ad_enabled");
        for (String id : new String[]{"activity_on_create", "activity_on_start", "activity_on_resume", "activity_on_attached_to_window"}) {
            assertSame(activity, bus.next(id).get("value"));
        }

        // The copy keeps the current configuration and changes only the orientation, so the
        // forwarded Configuration can be checked for that field alone.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) bus.next("on_configuration_changed").get("value")).orientation);

        activity.onBackPressed();
        assertSame(activity, bus.next("activity_on_backpressed").get("value"));
        app.pause().stop().destroy();
        for (String id : new String[]{"activity_on_pause", "activity_on_stop", "activity_on_destroy"}) {
            assertSame(activity, bus.next(id).get("value"));
        }

        // A re-created activity forwards its lifecycle but does not set the wrapper up again.
        UnityPlayerActivity again = Bus.launch().get();
        assertSame(again, bus.next("activity_on_resume").get("value"));
        // The 500 ms run gives a repeated setup time to send its events before they are counted.
        bus.run(500);
        assertEquals(1, bus.count("app_json"));
        assertEquals(1, bus.count("ad_enabled"));
    }
}
