package com.lanvetor.DJMixPads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints the bus traffic for
 * -Dstart.seconds (20 by default). See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Throwable {
        Bus bus = new Bus(true);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        bus.run(1000L * Integer.getInteger("start.seconds", 20));
    }
}
