/*
 * Turns game analytics callbacks and ad lifecycle bus events into "analytic_*" events on the Rx
 * bus. init wires four independent pipelines: session tracking, an sdk_info event on each session
 * start, a listener that maps EventGenerator callbacks to system or log events, and ad
 * subscriptions that report per-network data. Every outgoing event goes through publish as
 * alternating key/value arguments. System and ad event names get a "_sys" suffix, and log events
 * whose name already ends in it are dropped, so game-supplied names never collide with system
 * ones. customData is static state set by the listener and merged into log event maps.
 */
package com.ad.wrapper.analytic;

import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ssd.analytics.EventGenerator;
import com.ssd.analytics.EventsListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;

public final class Analytic {
    public static final String ANALYTIC_CUSTOM_EVENT = "analytic_custom_event";
    public static final String ANALYTIC = "analytic";

    public static final String ANALYTIC_AD_EVENT = "analytic_ad_event";
    public static final String AD_NET = "ad_net";

    public static final String ANALYTIC_LOG_EVENT = "analytic_log_event";

    public static final String EVENT_NAME = "event_name";

    public static final String MAP = "map";

    /**
     * Stays null until onGenerateSetCustomData supplies a non-null map; the map reference itself
     * is kept, not a copy made here.
     */
    public static Map<String, String> customData = null;

    public static final String ANALYTIC_LOG_TIMED_EVENT = "analytic_log_timed_event";

    public static final String SESSIONS_JSON = "sessions_json";


    public static final String ANALYTIC_SYSTEM_EVENT = "analytic_system_event";

    private static final String POSTFIX = "_sys";

    public static void init() {

        // Sessions are initialised before any pipeline that reads SessionManager.getSessionsJson
        // is attached.
        SessionManager.init();
        sdkInfo();
        ssdAnalyticEventsListener();
        adEvents();

    }

    private static void sdkInfo() {
        // Each session_start emission is paired with the latest versions map; take(1) means only
        // the first app_json is ever read, and withLatestFrom drops session starts that arrive
        // before that map exists.
        Rx.subscribePublisher("session_start")
                .withLatestFrom(Rx.subscribe("app_json", JSONObject.class).take(1)
                                .map(jo -> {
                                    // If "versions" is missing, or has no keys, names() yields
                                    // null and this map step throws, ending the stream through the
                                    // error handler.
                                    JSONObject vs = jo.optJSONObject("versions");
                                    Map<String, String> m = new HashMap<>();
                                    int l = vs.names().length();
                                    // Every value is read back as a string, so {"core":3} becomes
                                    // core -> "3".
                                    for (int i = 0; i < l; i++)
                                        m.put(vs.names().optString(i), vs.optString(vs.names().optString(i)));
                                    return m;
                                })
                        , Pair::create)
                .subscribe(
                        analytic_map -> publish(ANALYTIC_CUSTOM_EVENT, EVENT_NAME, "sdk_info", ANALYTIC, analytic_map.first, MAP, analytic_map.second)
                        , e -> {
                            // Errors are rethrown rather than swallowed, so a broken pipeline
                            // surfaces instead of silently stopping analytics.
                            throw new OnErrorNotImplementedException(e);
                        }
                );
    }

    private static void ssdAnalyticEventsListener() {
        // Each callback builds a dot-joined name; publishSystem then appends "_sys", e.g.
        // onGenerateLootConsumeEvent("gold", "shop", 5) gives "loot_consume.gold.5.shop_sys", with
        // value placed before source.
        EventGenerator.addAnalyticsListener(new EventsListener() {
            @Override
            public void onGenerateButtonClickEvent(String buttonName) {
                publishSystem("button_click" + "." + buttonName);
            }

            @Override
            public void onGenerateStartSceneEvent(int sceneID, String sceneName) {
                publishSystem("scene_start" + "." + sceneName + "." + sceneID);
            }

            @Override
            public void onGenerateStartLevelEvent(String levelName, String gameMode) {
                publishSystem("level_start" + "." + levelName + "." + gameMode);
            }

            @Override
            public void onGenerateWinLevelEvent(String levelName, String gameMode) {
                publishSystem("level_win" + "." + levelName + "." + gameMode);
            }

            @Override
            public void onGenerateInAppShopButtonClickEvent() {
                publishSystem("inapp_shop_button_click");
            }

            @Override
            public void onGenerateInAppItemButtonClickEvent(String itemName, String itemPrice) {
                publishSystem("inapp_item_button_click" + "." + itemName + "." + itemPrice);
            }

            @Override
            public void onGenerateInAppPurchaseCompletedEvent(String itemID) {
                publishSystem("inapp_purchase_completed" + "." + itemID);
            }

            @Override
            public void onGenerateInAppPurchaseFailedEvent(String itemID) {
                publishSystem("inapp_purchase_failed" + "." + itemID);
            }

            @Override
            public void onGenerateInAppPurchaseCanceledEvent(String itemID) {
                publishSystem("inapp_purchase_cancelled" + "." + itemID);
            }

            @Override
            public void onGenerateLootAppendEvent(String currencyName, int value) {
                publishSystem("loot_append" + "." + currencyName + "." + value);
            }

            @Override
            public void onGenerateLootConsumeEvent(String currencyName, String sourceName, int value) {
                publishSystem("loot_consume" + "." + currencyName + "." + value + "." + sourceName);
            }

            @Override
            public void onGenerateLevelLoseEvent(String levelName, String reason) {
                publishSystem("level_lose" + "." + levelName + "." + reason);
            }

            @Override
            public void onGenerateAppStartEvent(String version) {
                // The version argument is not included in the event name.
                publishSystem("app_start");
            }

            @Override
            public void onGenerateAppInstallEvent() {
                publishSystem("app_install");
            }

            @Override
            public void onGenerateGameOverEvent(String mode) {
                publishSystem("game_over" + "." + mode);
            }

            @Override
            public void onGenerateInAppPurchaseRefundedEvent(String itemID) {
                publishSystem("inapp_purchase_refunded" + "." + itemID);
            }

            @Override
            public void onGenerateInAppPurchaseRestoredEvent(boolean success) {
                publishSystem("inapp_purchase_restored" + "." + success);
            }

            @Override
            public void onGenerateLogEvent(String customEventName) {
                // Log callbacks go through publishLogEvent, which filters out names ending in
                // "_sys".
                publishLogEvent(ANALYTIC_LOG_EVENT, customEventName);
            }

            @Override
            public void onGenerateLogEvent(String customEventName, Map<String, String> eventData) {
                publishLogEvent(ANALYTIC_LOG_EVENT, customEventName, eventData);
            }

            @Override
            public void onGenerateLogTimedEvent(String customEventName) {
                publishLogEvent(ANALYTIC_LOG_TIMED_EVENT, customEventName);
            }

            @Override
            public void onGenerateLogTimedEvent(String customEventName, Map<String, String> eventData) {
                publishLogEvent(ANALYTIC_LOG_TIMED_EVENT, customEventName, eventData);
            }

            @Override
            public void onGenerateEndTimedEvent(String customEventName) {
                publishLogEvent("analytic_end_timed_event", customEventName);
            }

            @Override
            public void onGenerateSetCustomData(Map<String, String> customData) {
                // A null argument is ignored, so earlier custom data stays in effect.
                if (customData != null) Analytic.customData = customData;
            }
        });
    }

    /**
     * Mutates and returns the passed map, so the caller's eventData gains the custom entries; a
     * custom key with the same name overwrites the event's value, e.g. {level=3} plus {group=b}
     * becomes {level=3, group=b}. With customData set, a null map throws here.
     */
    private static Map<String, String> insertCustomData(Map<String, String> map) {
        // custom data stays unset until the game provides it
        if (customData == null)
            return map;
        for (Map.Entry<String, String> entry : customData.entrySet())
            map.put(entry.getKey(), entry.getValue());
        return map;
    }

    private static void publish(String analytic_event, Object... values) {
        // values must alternate key then value for consumers to read them as pairs.
        Rx.publish(analytic_event, "Analytic", values);
    }

    private static void publishLogEvent(String analytic_log_event_type, String customEventName, Map<String, String> eventData) {
        // Drops game log events named like system ones, e.g. "bonus_sys"; a null name throws here.
        if (!customEventName.endsWith(POSTFIX))
            publish(analytic_log_event_type, EVENT_NAME, customEventName, MAP, insertCustomData(eventData), SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    /**
     * Same filter as the overload above, but the event carries no MAP entry and custom data is not
     * added.
     */
    private static void publishLogEvent(String analytic_log_event_type, String customEventName) {
        if (!customEventName.endsWith(POSTFIX))
            publish(analytic_log_event_type, EVENT_NAME, customEventName, SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    private static void publishSystem(String sysEventName) {
        // e.g. "app_install" is published as "app_install_sys".
        publish(ANALYTIC_SYSTEM_EVENT, EVENT_NAME, sysEventName + POSTFIX, SESSIONS_JSON, SessionManager.getSessionsJson());
    }

    // values are key/value pairs collected into an ordered map
    private static void publishAd(String event_name, Object... values) {
        // buffer(2) splits values into pairs written in order into the LinkedHashMap; last() waits
        // until every pair is stored, then the filled map is emitted, e.g. (ad_net, "N", "reward",
        // 10) gives {ad_net=N, reward=10}. With no values last() errors, and an odd count makes
        // get(1) throw on the final pair; both reach the error handler. Null values become "null".
        Observable.just(new LinkedHashMap<String, String>())
                .flatMap(hm ->
                        Observable.from(values)
                                .buffer(2)
                                .doOnNext(va ->
                                        hm.put(String.valueOf(va.get(0)), String.valueOf(va.get(1))))
                                .last()
                                .map(x -> hm)
                )
                .subscribe(
                        hm -> publish(ANALYTIC_AD_EVENT, EVENT_NAME, event_name + "_sys", MAP, hm)
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    private static void adEvents() {

        // Each line maps a bus event to the ad event name reported for it.
        handleAdEvents("interstitial_shown", "interstitial_show");
        handleAdEvents("rewarded_shown", "rewarded_video_show");
        handleAdEvents("rewarded_closed", "rewarded_video_close");
        // Handled separately because it reports the sender and value fields of the emitted event,
        // not just the publisher.
        Rx.subscribe("rewarded_rewarded")
                .subscribe(
                        e -> publishAd("rewarded_video_complete", AD_NET, e.get("sender"), "reward", e.get("value"))
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        handleAdEvents("rewarded_clicked", "rewarded_video_click");

        // Each call takes the request event, the event that ends a request cycle, and the name
        // reported when it ends.
        handleAdRequest("load_interstitial_network", "interstitial_loaded", "interstitial_is_available");
        handleAdRequest("load_rewarded_network", "rewarded_loaded", "rewarded_video_is_available");
        handleAdRequest("banner_load", "banner_loaded", "banner_show");
    }

    // counts load requests until the ad is loaded, then reports the count with the loading network
    private static void handleAdRequest(String load, String loaded, String event_name) {
        // Counts load emissions until the first loaded emission, pairs that count with the loaded
        // publisher, then repeat() resubscribes for the next cycle, e.g. three
        // load_interstitial_network events before network N's interstitial_loaded report
        // interstitial_is_available with ad_net N and requests 3. A loaded event with no prior
        // loads reports a count of 0.
        Rx.subscribe(load)
                .takeUntil(
                        Rx.subscribe(loaded)
                )
                .count()
                .zipWith(
                        Rx.subscribePublisher(loaded)
                        , Pair::create)
                .repeat()
                .subscribe(
                        count_net -> publishAd(event_name, AD_NET, count_net.second, "requests", count_net.first)
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    private static void handleAdEvents(String ad_event_id, String event_name) {
        // Whatever subscribePublisher emits for the event is reported as the ad_net value.
        Rx.subscribePublisher(ad_event_id)
                .subscribe(
                        ad_net -> publishAd(event_name, AD_NET, ad_net)
                        , e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }
}
