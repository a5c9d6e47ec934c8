package com.ssd.events;

import com.ad.wrapper.Rx;

public final class Event {
    public static final String SHOW_INNER_INAPP = "show_inner_inapp";

    /**
     * Asks the game, through the bus, to show the app's own in-app offer.
     */
    public static void showInnerInApp() {
        Rx.publish(SHOW_INNER_INAPP, "Event");
    }
}
