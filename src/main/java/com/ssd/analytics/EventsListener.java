/*
 * Declares one callback per EventGenerator method, with the same arguments. Once registered
 * through addAnalyticsListener, an implementation receives every event on the thread that made the
 * call. Every method is abstract, so an implementation has to provide all of them.
 */
package com.ssd.analytics;

import java.util.Map;

/**
 * Receives the game's analytics events from EventGenerator.
 */
public interface EventsListener {
    void onGenerateButtonClickEvent(String buttonName);

    void onGenerateStartSceneEvent(int sceneID, String sceneName);

    void onGenerateStartLevelEvent(String levelName, String gameMode);

    void onGenerateWinLevelEvent(String levelName, String gameMode);

    void onGenerateInAppShopButtonClickEvent();

    void onGenerateInAppItemButtonClickEvent(String itemName, String itemPrice);

    void onGenerateInAppPurchaseCompletedEvent(String itemID);

    void onGenerateInAppPurchaseFailedEvent(String itemID);

    void onGenerateInAppPurchaseCanceledEvent(String itemID);

    void onGenerateLootAppendEvent(String currencyName, int value);

    void onGenerateLootConsumeEvent(String currencyName, String sourceName, int value);

    void onGenerateLevelLoseEvent(String levelName, String reason);

    void onGenerateAppStartEvent(String version);

    void onGenerateAppInstallEvent();

    void onGenerateGameOverEvent(String mode);

    void onGenerateInAppPurchaseRefundedEvent(String itemID);

    void onGenerateInAppPurchaseRestoredEvent(boolean success);

    void onGenerateLogEvent(String customEventName);

    /**
     * Receives the eventData overload; the form above receives only the name.
     */
    void onGenerateLogEvent(String customEventName, Map<String, String> eventData);

    void onGenerateLogTimedEvent(String customEventName);

    /**
     * Timed events have the same split between the name-only form and the form with data.
     */
    void onGenerateLogTimedEvent(String customEventName, Map<String, String> eventData);

    void onGenerateEndTimedEvent(String customEventName);

    void onGenerateSetCustomData(Map<String, String> customData);
}
