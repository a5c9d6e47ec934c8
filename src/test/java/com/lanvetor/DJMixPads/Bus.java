package com.lanvetor.DJMixPads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Keeps each bus event with the time it passed, and drives the main looper in real time, as the
 * bus's timers run on real threads. An exception on any thread fails the caller.
 */
final class Bus {
    private static final long STEP_MS = 10;
    static final long WAIT_MS = 20000;
    /** An app JSON that names every Vungle placement. */
    static final String APP_JSON = appJson("app", "hash");

    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private int cursor = 0;

    Bus(boolean print) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.compareAndSet(null, e));
        Wrapper.events.subscribe(event -> {
            synchronized (events) {
                events.add(event);
                times.add(System.currentTimeMillis());
            }
            if (print) {
                System.out.println("bus: " + event);
            }
        });
    }

    void run(long millis) throws Throwable {
        long end = System.nanoTime() + millis * 1_000_000;
        while (System.nanoTime() < end) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (failure.get() != null) {
                throw failure.get();
            }
        }
    }

    /** The next event with this id (and this value, unless null) after the last one returned. */
    Map<String, Object> next(String id, String key, Object value) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (int i = cursor; i < events.size(); i++) {
                    Map<String, Object> event = events.get(i);
                    if (event.get(Rx.ID).equals(id) && (value == null || Objects.equals(value, event.get(key)))) {
                        cursor = i + 1;
                        return event;
                    }
                }
            }
            run(STEP_MS);
        }
        fail("no " + id + (value == null ? "" : " " + key + "=" + value) + " on the bus");
        return null;
    }

    Map<String, Object> next(String id, Object value) throws Throwable {
        return next(id, Rx.VALUE, value);
    }

    Map<String, Object> next(String id) throws Throwable {
        return next(id, null);
    }

    /** The first event with this id so far, or the next one to come. */
    Map<String, Object> first(String id, String key, Object value) throws Throwable {
        cursor = 0;
        return next(id, key, value);
    }

    Map<String, Object> first(String id, Object value) throws Throwable {
        return first(id, Rx.VALUE, value);
    }

    /** When the last event returned by next was published. */
    long time() {
        synchronized (events) {
            return times.get(cursor - 1);
        }
    }

    /** How many events with this id have passed so far. */
    int count(String id) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e.get(Rx.ID).equals(id)).count();
        }
    }

    /** The ids of the events so far, in order. */
    List<Object> ids() {
        synchronized (events) {
            return events.stream().map(e -> e.get(Rx.ID)).collect(Collectors.toList());
        }
    }

    static String appJson(String vungleApplicationId, String mobFoxInventoryHash) {
        return "{\"VungleApplicationID\":\"" + vungleApplicationId + "\",\"VungleInterstitialPlacementID\":\"interstitial\","
                + "\"VungleRewardedPlacementID\":\"rewarded\",\"VungleFlexViewPlacementID\":\"flex\","
                + "\"MobFoxInventoryHash\":\"" + mobFoxInventoryHash + "\",\"project_type\":\"unity\","
                + "\"crosspromo_parameters\":{\"rewarded\":false},\"versions\":{\"vungle\":\"5.0.0\"}}";
    }

    /** Sets the wrapper up from a plain activity with this app JSON, as UnityPlayerActivity would. */
    @SafeVarargs
    static void create(String appJson, Class<? extends Wrapper>... modules) {
        Wrapper.create(Robolectric.buildActivity(Activity.class).create().get(), appJson, modules);
    }

    static ActivityController<UnityPlayerActivity> launch() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }
}
