/*
 * Static fan-out from the game's analytics calls to EventsListener implementations. Listeners are
 * kept in a static list. Each generate method builds a lambda that calls the matching listener
 * method, and generate applies that lambda to each listener in the order they were added. With no
 * listeners, a call does nothing. Arguments are handed on unchanged, so maps reach every listener
 * as the same instance.
 */
package com.ssd.analytics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The game's analytics calls: each one reaches every added listener.
 */
public final class EventGenerator {
    /**
     * Copy-on-write lets a listener be added while an event is being delivered; the running loop
     * keeps seeing the list as it was when iteration began.
     */
    private static final List<EventsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * There is no duplicate check: a listener added twice receives every event twice.
     */
    public static void addAnalyticsListener(EventsListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs on the caller's thread. An exception thrown by one listener propagates to the caller
     * and stops delivery to the listeners after it.
     */
    private static void generate(Consumer<EventsListener> event) {
        for (EventsListener listener : listeners) {
            event.accept(listener);
        }
    }

    public static void generateButtonClickEvent(String buttonName) {
        generate(l -> l.onGenerateButtonClickEvent(buttonName));
    }

    public static void generateStartSceneEvent(int sceneID, String sceneName) {
        generate(l -> l.onGenerateStartSceneEvent(sceneID, sceneName));
    }

    public static void generateStartLevelEvent(String levelName, String gameMode) {
        generate(l -> l.onGenerateStartLevelEvent(levelName, gameMode));
    }

    public static void generateWinLevelEvent(String levelName, String gameMode) {
        generate(l -> l.onGenerateWinLevelEvent(levelName, gameMode));
    }

    /**
     * With no argument to bind, a method reference replaces the lambda.
     */
    public static void generateInAppShopButtonClickEvent() {
        generate(EventsListener::onGenerateInAppShopButtonClickEvent);
    }

    public static void generateInAppItemButtonClickEvent(String itemName, String itemPrice) {
        generate(l -> l.onGenerateInAppItemButtonClickEvent(itemName, itemPrice));
    }

    public static void generateInAppPurchaseCompletedEvent(String itemID) {
        generate(l -> l.onGenerateInAppPurchaseCompletedEvent(itemID));
    }

    public static void generateInAppPurchaseFailedEvent(String itemID) {
        generate(l -> l.onGenerateInAppPurchaseFailedEvent(itemID));
    }

    public static void generateInAppPurchaseCanceledEvent(String itemID) {
        generate(l -> l.onGenerateInAppPurchaseCanceledEvent(itemID));
    }

    public static void generateLootAppendEvent(String currencyName, int value) {
        generate(l -> l.onGenerateLootAppendEvent(currencyName, value));
    }

    public static void generateLootConsumeEvent(String currencyName, String sourceName, int value) {
        generate(l -> l.onGenerateLootConsumeEvent(currencyName, sourceName, value));
    }

    public static void generateLevelLoseEvent(String levelName, String reason) {
        generate(l -> l.onGenerateLevelLoseEvent(levelName, reason));
    }

    public static void generateAppStartEvent(String version) {
        generate(l -> l.onGenerateAppStartEvent(version));
    }

    public static void generateAppInstallEvent() {
        generate(EventsListener::onGenerateAppInstallEvent);
    }

    public static void generateGameOverEvent(String mode) {
        generate(l -> l.onGenerateGameOverEvent(mode));
    }

    public static void generateInAppPurchaseRefundedEvent(String itemID) {
        generate(l -> l.onGenerateInAppPurchaseRefundedEvent(itemID));
    }

    public static void generateInAppPurchaseRestoredEvent(boolean success) {
        generate(l -> l.onGenerateInAppPurchaseRestoredEvent(success));
    }

    /**
     * The two overloads, with and without eventData, reach different listener methods, so an
     * implementation must handle both.
     */
    public static void generateLogEvent(String customEventName) {
        generate(l -> l.onGenerateLogEvent(customEventName));
    }

    public static void generateLogEvent(String customEventName, Map<String, String> eventData) {
        generate(l -> l.onGenerateLogEvent(customEventName, eventData));
    }

    public static void generateLogTimedEvent(String customEventName) {
        generate(l -> l.onGenerateLogTimedEvent(customEventName));
    }

    public static void generateLogTimedEvent(String customEventName, Map<String, String> eventData) {
        generate(l -> l.onGenerateLogTimedEvent(customEventName, eventData));
    }

    public static void generateEndTimedEvent(String customEventName) {
        generate(l -> l.onGenerateEndTimedEvent(customEventName));
    }

    /**
     * The map the caller passes is delivered as is; if the caller changes it later, listeners that
     * kept it see the change.
     */
    public static void generateSetCustomData(Map<String, String> customData) {
        generate(l -> l.onGenerateSetCustomData(customData));
    }
}
