/*
 * Subscribes once, in init, to activity start and stop events and keeps a count of started
 * activities in static fields. getSessionsJson reports the session count and the latest session's
 * start time as a JSON string for analytics events.
 */
package com.ad.wrapper.analytic;

import com.ad.wrapper.Rx;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.exceptions.OnErrorNotImplementedException;

/**
 * Counts sessions from the activity events: a session starts with the first activity start, and
 * again when an activity starts after every activity had stopped.
 */
final class SessionManager {
    public static final String SESSION_START = "session_start";
    private static final String TAG = "SessionManager";

    private static int startedActivities = 0;
    private static int sessionsCount = 0;
    private static long sessionStartTime = 0;

    static void init() {
        Rx.subscribeToLifecycle(Rx.ACTIVITY_ON_START)
                .subscribe(activity -> {
                    // The post-increment compares the count before this start, so only the step
                    // from zero to one opens a session. For example, start gives 1 and session 1,
                    // stop gives 0, then start gives 1 and session 2.
                    if (startedActivities++ == 0) {
                        sessionsCount++;
                        sessionStartTime = System.currentTimeMillis();
                        Rx.publish(SESSION_START, TAG);
                    }
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        Rx.subscribeToLifecycle(Rx.ACTIVITY_ON_STOP)
                .subscribe(activity -> startedActivities--, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    static String getSessionsJson() {
        Map<String, Object> sessions = new LinkedHashMap<>();
        sessions.put("sessions_count", sessionsCount);
        // Epoch milliseconds of the latest session's start; it stays 0 until the first session.
        sessions.put("session_start", sessionStartTime);
        return new JSONObject(sessions).toString();
    }
}
