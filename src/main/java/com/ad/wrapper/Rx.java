/*
 * Carries named events through the shared Wrapper.events stream. Publishers build a map with the
 * event name under ID, the sender under SENDER and any payload, then push it in with onNext.
 * Subscribers filter that stream by name, can unwrap VALUE or SENDER, and receive items on the
 * Android main thread. Lifecycle events carry the Activity as their VALUE, which lets the
 * lifecycle helpers match one specific Activity instance. The string constants are the event names
 * and map keys that both sides must agree on.
 */
package com.ad.wrapper;

import android.app.Activity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.SerializedSubject;

public final class Rx {
    /**
     * Map key under which every event map stores its event name; the subscribe methods filter on
     * it.
     */
    public static final String ID = "id";
    /**
     * Map key for the payload; makeEvent stores a trailing unpaired data item here, and the typed
     * subscribe methods read it back.
     */
    public static final String VALUE = "value";
    /**
     * Map key for the publisher's name, which subscribePublisher emits.
     */
    public static final String SENDER = "sender";

    /**
     * Event names from here on are matched against the ID entry with String.equals, so publisher
     * and subscriber must use the same constant.
     */
    public static final String FLEX_REQUESTED = "flex_requested";
    public static final String FLEX_INIT = "flex_init";
    public static final String FLEX_LOADED = "flex_loaded";
    public static final String FLEX_SHOWN = "flex_shown";
    public static final String FLEX_CLOSE = "flex_close";
    public static final String FLEX_FAILED = "flex_failed";

    public static final String BANNER_INIT = "banner_init";
    public static final String BANNER_LOADED = "banner_loaded";
    public static final String BANNER_SHOWN = "banner_shown";
    public static final String BANNER_FAILED = "banner_failed";

    public static final String INTERSTITIAL_INIT = "interstitial_init";
    public static final String INTERSTITIAL_LOADED = "interstitial_loaded";
    public static final String INTERSTITIAL_SHOWN = "interstitial_shown";
    public static final String INTERSTITIAL_CLOSED = "interstitial_closed";
    public static final String INTERSTITIAL_FAILED = "interstitial_failed";

    public static final String REWARDED_INIT = "rewarded_init";
    public static final String REWARDED_LOADED = "rewarded_loaded";
    public static final String REWARDED_SHOWN = "rewarded_shown";
    public static final String REWARDED_REWARDED = "rewarded_rewarded";
    public static final String REWARDED_CLOSED = "rewarded_closed";
    public static final String REWARDED_FAILED = "rewarded_failed";

    public static final String ACTIVITY_ON_CREATE = "activity_on_create";
    public static final String ACTIVITY_ON_START = "activity_on_start";
    public static final String ACTIVITY_ON_RESUME = "activity_on_resume";
    public static final String ACTIVITY_ON_PAUSE = "activity_on_pause";
    public static final String ACTIVITY_ON_STOP = "activity_on_stop";
    public static final String ACTIVITY_ON_DESTROY = "activity_on_destroy";
    public static final String ACTIVITY_ON_RESTART = "activity_on_restart";
    public static final String ACTIVITY_ON_ATTACHED_TO_WINDOW = "activity_on_attached_to_window";
    public static final String ACTIVITY_ON_BACKPRESSED = "activity_on_backpressed";

    public static final String UNITY_NEW_SCENE = "on_new_scene";
    public static final String UNITY_RESUME_SCENE = "on_resume_scene";
    public static final String UNITY_PAUSE_SCENE = "on_pause_scene";
    public static final String UNITY_IN_ACTIVE_APLLICATION = "on_application_inactive";
    public static final String ON_CONFIGURATION_CHANGED = "on_configuration_changed";

    public static final String CROSS_CLICKED = "cross_clicked";

    public static final String PROMO_BANNER_AVAILABLE = "promo_banner_available";
    public static final String PROMO_VIDEO_AVAILABLE = "promo_video_available";
    public static final String HARD_PROMO_AVAILABLE = "hard_promo_available";

    public static final String PROMO_BANNER_INIT = "promo_banner_init";
    public static final String PROMO_BANNER_LOADED = "promo_banner_loaded";

    public static final String PROMO_INTERSTITIAL_SHOWN = "promo_interstitial_shown";
    public static final String PROMO_INTERSTITIAL_CLOSED = "promo_interstitial_closed";

    public static final String PROMO_REWARDED_SHOWN = "promo_rewarded_shown";
    public static final String PROMO_REWARDED_CLOSED = "promo_rewarded_closed";

    public static final String INTERSTITIAL_REQUESTED = "interstitial_requested";
    public static final String INTERSTITIAL_READY = "interstitial_ready";

    public static final String REWARDED_REQUESTED = "rewarded_requested";
    public static final String REWARDED_READY = "rewarded_ready";

    public static final String BANNER_WIDTH = "banner_width";
    public static final String BANNER_HEIGHT = "banner_height";

    public static final String SHOW_FLEX = "show_flex";
    public static final String COMMERCIAL_IS_LOADED = "commercial_is_loaded";
    public static final String SHOW_BANNER = "show_banner";
    public static final String BANNER_VISIBLE = "banner_visible";
    public static final String IS_COMMERCIAL_LOADED = "is_commercial_loaded";
    public static final String COMMERCIAL_INTERSTITIAL_READY = "commercial_interstitial_ready";
    public static final String SHOW_INTERSTITIAL = "show_interstitial";
    public static final String SHOW_REWARDED = "show_rewarded";

    public static final String SET_BANNER_REFRESH_RATE = "set_banner_refresh_rate";
    public static final String SET_INTERSTITIAL_BLOCK_TIME = "set_interstitial_block_time";
    public static final String RESTART_TIMER = "restart_timer";

    public static final String SUBSTRATE_REMOVE = "substrate_remove";
    public static final String DISABLE_AD = "disable_ad";

    public static final String AD_SDK_CONFIG_JSON = "ad_sdk_config_json";
    public static final String APP_JSON = "app_json";
    public static final String AD_ENABLED = "ad_enabled";
    public static final String AD_DISABLED = "ad_disabled";
    public static final String SHOW_PROMO_BANNER = "show_promo_banner";
    public static final String SHOW_PROMO_INTERSTITIAL = "show_promo_interstitial";
    public static final String SHOW_PROMO_REWARDED = "show_promo_rewarded";
    public static final String SHOW_FLEX_NETWORK = "show_flex_network";
    public static final String LOAD_FLEX_NETWORK = "load_flex_network";
    public static final String LOAD_INTERSTITIAL_NETWORK = "load_interstitial_network";
    public static final String SHOW_INTERSTITIAL_NETWORK = "show_interstitial_network";
    public static final String LOAD_REWARDED_NETWORK = "load_rewarded_network";
    public static final String SHOW_REWARDED_NETWORK = "show_rewarded_network";
    public static final String SHOW_HARD_REWARDED = "show_hard_rewarded";
    public static final String SHOW_HARD_INTERSTITIAL = "show_hard_interstitial";

    public static final String CLOSE_FLEX = "close_flex";
    public static final String CLOSE_FLEX_NETWORK = "close_flex_network";

    public static final String BANNER_CLICKED = "banner_clicked";
    public static final String INTERSTITIAL_CLICKED = "interstitial_clicked";
    public static final String INTERSTITIAL_AFTER_TIME = "interstitial_after_time";

    private static Observable<Map<String, Object>> subscribeOnComputation(String event){
        // Only maps whose ID equals the requested name pass. equals is called on the stored ID, so
        // each map needs one, and makeEvent puts it first. onBackpressureBuffer queues events
        // without bound when a later stage such as observeOn falls behind, instead of signalling a
        // backpressure error.
        return Wrapper.events.onBackpressureBuffer().filter(value -> value.get(ID).equals(event)).subscribeOn(Schedulers.computation());

    }

    private static <T> Observable<T> subscribeVoid(String event, Class<T> clazz){
        // Emits the VALUE entry cast to clazz. A map without VALUE yields null, because Class.cast
        // accepts null, and a value of another type ends the stream with ClassCastException. No
        // observeOn is applied here, so the public callers choose the delivery thread.
        return subscribeOnComputation(event).map(Rx::extractValue).cast(clazz);
    }

    /**
     * Takes a raw Map so that it fits map(Rx::extractValue) on the stream of event maps.
     */
    static Object extractValue(Map event) {
        return event.get(VALUE);
    }

    public static <T> Observable<T> subscribe(String event, Class<T> clazz){
        return subscribeVoid(event, clazz).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Map<String, Object>> subscribe(String event){
        return subscribeOnComputation(event).observeOn(AndroidSchedulers.mainThread());
    }

    @SuppressWarnings("unused")
    @Deprecated
    public static Observable<Map<String, Object>> subscribe(SerializedSubject<Map<String, Object>, Map<String, Object>> events, String event){
        return subscribeOnComputation(event).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Activity> subscribeToLifecycle(String lifecycle) {
        // Lifecycle events publish the Activity as VALUE, so each item is the Activity that hit
        // that callback.
        return subscribeVoid(lifecycle, Activity.class).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Activity> subscribeToLifecycle(Activity context, String lifecycle) {
        // The comparison is by reference. Only the exact Activity instance passes; a new instance
        // of the same class, for example after recreation, is filtered out.
        return subscribeVoid(lifecycle, Activity.class).filter(activity -> activity == context).observeOn(AndroidSchedulers.mainThread());
    }

    @Deprecated
    @SuppressWarnings("unused")
    public static Observable<Void> subscribeVoid(String event){
        // Each matching event becomes a null item, so subscribers learn only that the event
        // happened.
        return subscribeOnComputation(event).map(event1 -> (Void) null).observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<String> subscribePublisher(String event){
        // Emits the SENDER entry. If a data pair replaced it with a non-String, the cast ends the
        // stream with ClassCastException.
        return subscribeOnComputation(event).map(value -> value.get(SENDER)).cast(String.class).observeOn(AndroidSchedulers.mainThread());
    }

    @Deprecated
    @SuppressWarnings("unused")
    public static <T> Observable<T> subscribeLifecycleManaged(String event, Class<T> clazz, Activity context){
        // startWith(context) opens the first listening window at once, without waiting for a
        // resume. Each resume then switchMaps to a fresh subscription to the event, cut off by the
        // next pause, and destroy completes the whole stream. Trace: subscribe, receive events,
        // pause (inner ends), resume (new inner), destroy (complete).
        return Rx.subscribeToLifecycle(context, ACTIVITY_ON_RESUME).startWith(context).switchMap(context1 -> subscribeVoid(event, clazz).takeUntil(subscribeToLifecycle(context, ACTIVITY_ON_PAUSE))).takeUntil(subscribeToLifecycle(context, ACTIVITY_ON_DESTROY)).observeOn(AndroidSchedulers.mainThread());
    }

    @Deprecated
    @SuppressWarnings("unused")
    public static Observable<Map<String, Object>> subscribeLifecycleManaged(String event, Activity context){
        // Same resume, pause and destroy windows as the typed overload, but it emits whole event
        // maps rather than the cast VALUE.
        return Rx.subscribeToLifecycle(context, ACTIVITY_ON_RESUME).startWith(context).switchMap(context1 -> subscribeOnComputation(event).takeUntil(subscribeToLifecycle(context, ACTIVITY_ON_PAUSE))).takeUntil(subscribeToLifecycle(context, ACTIVITY_ON_DESTROY)).observeOn(AndroidSchedulers.mainThread());
    }

    // Builds one map from the id, the sender and the data taken as key/value pairs;
    // a trailing unpaired item is stored under VALUE.
    private static Observable<Map<String, Object>> makeEvent(final String event, final String sender, Object... data) {

        // The single-entry maps are merged into one LinkedHashMap in order: ID, SENDER, then the
        // data pairs, so a later duplicate key overwrites an earlier one, even ID or SENDER.
        // Example: data ("a", 1, "b") is buffered as [a,1] and [b], giving {id, sender, a=1,
        // value=b}. With empty data the result holds only ID and SENDER, so last() always has an
        // item.
        return Observable.just(Collections.<String, Object>singletonMap(ID, event)).concatWith(Observable.just(Collections.<String, Object>singletonMap(SENDER, sender))).concatWith(Observable.from(data).buffer(2).map(objects->{
            // Only the final buffer of an odd-length data array can hold one item.
            if (objects.size() == 1) {
                return Collections.singletonMap(VALUE, objects.get(0));
            }
            // An item in an even position must be a String key; otherwise the cast ends the stream
            // with ClassCastException and nothing is published.
            return Collections.singletonMap((String) objects.get(0), objects.get(1));
        })).toList().concatMap(maps -> Observable.just(new LinkedHashMap<String,Object>()).concatMap(hashMap -> Observable.from(maps).doOnNext(hashMap::putAll).last().map(o -> hashMap)));
    }

    public static void publish(String event, String sender,Object ... data){
        Observable<Map<String, Object>> observable = makeEvent(event, sender, data);

        // Every source in makeEvent is synchronous, so onNext runs on the caller's thread before
        // publish returns. Subscribers still get the item on the main thread through their own
        // observeOn.
        observable.subscribe(Wrapper.events::onNext);
    }

    public static void publishMainThread(String event, String sender,Object ... data){
        // observeOn posts the onNext call to the main thread, so this returns before the event
        // enters Wrapper.events and subscribers see it later.
        Observable<Map<String, Object>> observable = makeEvent(event, sender, data).observeOn(AndroidSchedulers.mainThread());

        observable.subscribe(Wrapper.events::onNext);
    }

    @Deprecated
    public static void publish(SerializedSubject<Map<String, Object>, Map<String, Object>> subject, String event,String sender,Object ... data){
        makeEvent(event, sender, data).subscribe(Wrapper.events::onNext);
    }
}
