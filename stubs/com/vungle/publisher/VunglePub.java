/*
 * Stand-in for the Vungle SDK, which can't be had here. No ad is fetched or shown: init succeeds
 * for a non-empty application id, only its placements load, and a played ad starts and ends a full
 * view after AD_LENGTH_MS. Every answer comes later on the main thread, as the SDK's do, and a load
 * takes LOAD_MS.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {
    static final long AD_LENGTH_MS = 1000;
    static final long LOAD_MS = 200;
    private static final VunglePub instance = new VunglePub();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<VungleAdEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> placements = new HashSet<>();
    private final Set<String> playable = new HashSet<>();
    private final Set<String> playing = new HashSet<>();
    private boolean initialized = false;

    public static VunglePub getInstance() {
        return instance;
    }

    public void init(Context context, String applicationId, String[] placementIds, VungleInitListener listener) {
        mainThread.post(() -> {
            if (applicationId == null || applicationId.isEmpty()) {
                listener.onFailure(new IllegalArgumentException("empty application id"));
                return;
            }
            placements.addAll(Arrays.asList(placementIds));
            initialized = true;
            listener.onSuccess();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void loadAd(String placementId) {
        mainThread.postDelayed(() -> {
            boolean available = placements.contains(placementId);
            if (available) {
                playable.add(placementId);
            }
            for (VungleAdEventListener listener : listeners) {
                listener.onAdAvailabilityUpdate(placementId, available);
            }
        }, LOAD_MS);
    }

    public boolean isAdPlayable(String placementId) {
        return playable.contains(placementId);
    }

    /**
     * The config is ignored in this stub, so no cancel dialog is ever set up, unlike the Vungle
     * SDK, which applies it to the ad it plays.
     */
    public void playAd(String placementId, AdConfig config) {
        mainThread.post(() -> {
            if (!playable.remove(placementId)) {
                for (VungleAdEventListener listener : listeners) {
                    listener.onUnableToPlayAd(placementId, "no ad loaded for " + placementId);
                }
                return;
            }
            playing.add(placementId);
            for (VungleAdEventListener listener : listeners) {
                listener.onAdStart(placementId);
            }
            // Every play here ends as a successful full view after the fixed AD_LENGTH_MS unless
            // closeFlexViewAd ends it first. In the Vungle SDK, the ad's own length and the viewer
            // decide this.
            mainThread.postDelayed(() -> end(placementId, true), AD_LENGTH_MS);
        });
    }

    public void closeFlexViewAd(String placementId) {
        mainThread.post(() -> end(placementId, false));
    }

    private void end(String placementId, boolean fullView) {
        if (playing.remove(placementId)) {
            for (VungleAdEventListener listener : listeners) {
                listener.onAdEnd(placementId, fullView, false);
            }
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public void addEventListeners(VungleAdEventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }
}
