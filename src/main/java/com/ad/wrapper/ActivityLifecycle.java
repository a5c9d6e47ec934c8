/*
 * Static hooks that an activity calls from its own lifecycle methods. Each hook turns the call
 * into one Rx.publish with this class's tag as sender, so subscribers such as SessionManager can
 * react without being attached to the activity.
 */
package com.ad.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Publishes each lifecycle call of an activity on the bus, with the activity as value.
 */
public final class ActivityLifecycle {
    private static final String TAG = "ActivityLifecycle";

    /**
     * savedInstanceState is not published; only the activity goes on the bus.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        Rx.publish(Rx.ACTIVITY_ON_CREATE, TAG, activity);
    }

    public static void onStart(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_START, TAG, activity);
    }

    public static void onResume(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_RESUME, TAG, activity);
    }

    public static void onPause(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_PAUSE, TAG, activity);
    }

    public static void onStop(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_STOP, TAG, activity);
    }

    public static void onDestroy(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_DESTROY, TAG, activity);
    }

    public static void onBackPressed(Activity activity) {
        Rx.publish(Rx.ACTIVITY_ON_BACKPRESSED, TAG, activity);
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Unlike the other hooks, the value here is the new configuration rather than the
        // activity, so subscribers to this event receive a Configuration.
        Rx.publish(Rx.ON_CONFIGURATION_CHANGED, TAG, newConfig);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passes alternating names and values instead of a single value: the activity, both codes
        // and the intent travel under activity, request_code, result_code and data.
        Rx.publish("activity_on_activity_result", TAG, "activity", activity, "request_code", requestCode,
                "result_code", resultCode, "data", data);
    }
}
