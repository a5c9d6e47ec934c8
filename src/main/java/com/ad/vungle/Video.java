/*
 * Connects the Rx event bus to the Vungle SDK for one interstitial placement. Two load chains and
 * one show chain are all cut by the first disable_ad event. A load request fails at once with
 * interstitial_failed when the SDK is not initialized. Otherwise a cached ad is reported as
 * interstitial_loaded, and a missing one is fetched with loadAd, whose outcome arrives through
 * onAdAvailabilityUpdate. Show requests play the ad with a default config or publish
 * interstitial_failed, and listener callbacks for the stored placement become interstitial_shown,
 * interstitial_closed, interstitial_loaded and interstitial_failed.
 */
package com.ad.vungle;

import android.support.annotation.NonNull;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VunglePub;

import java.util.Map;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;

public class Video implements VungleAdEventListener {
    private static Video instance;
    private static final String TAG = "SSDLOG-Vungle-video";
    /**
     * Placement id that each listener callback compares against before publishing anything.
     */
    private String interstitialPlacementId = null;

    /**
     * The static synchronized method already holds the Video.class monitor, so the inner block
     * re-enters the same lock. Only the first call constructs the instance, and its arguments are
     * the ones kept.
     */
    protected static synchronized Video getInstance(VunglePub vunglePub, String interstitialPlacementId) {
        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new Video(vunglePub, interstitialPlacementId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    private Video(VunglePub vunglePub, String interstitialPlacementId) {
        Logger.d(TAG, "video init with placementId = " + interstitialPlacementId);
        this.interstitialPlacementId = interstitialPlacementId;
        // Each takeUntil below subscribes to this observable. Once disable_ad is emitted, all
        // three chains complete, and later load or show requests get no reply, not even a failure
        // event.
        Observable<Void> disabling = Rx.subscribeVoid("disable_ad");
        // Paired with the next subscription through opposite initialization checks, so each
        // request is routed by the SDK state when its filter runs.
        Rx.subscribe("load_interstitial_network")
                .takeUntil(disabling)
                .filter(argMap -> isNotInitialized(vunglePub, argMap))
                .subscribe(Video::publishNotInitialized, Video::onLoadError);
        Rx.subscribe("load_interstitial_network")
                .takeUntil(disabling)
                .filter(argMap -> vunglePub.isInitialized())
                .subscribe(map -> loadInterstitialAd(vunglePub, interstitialPlacementId, map), Video::onRetryLoadError);
        Rx.subscribe("show_interstitial_network")
                .takeUntil(disabling)
                .subscribe(map -> {
                    // Playability is checked at show time; a request with nothing cached gets a
                    // failure event instead of a silent drop.
                    if (vunglePub.isAdPlayable(interstitialPlacementId)) {
                        Logger.d(TAG, "show video");
                        AdConfig overrideConfig = new AdConfig();
                        vunglePub.playAd(interstitialPlacementId, overrideConfig);
                    } else {
                        // The reason includes the placement id.
                        String reason = "fail show, video is not isAdPlayable id = " + interstitialPlacementId;
                        Logger.d(TAG, reason);
                        Rx.publish(Wrapper.events, "interstitial_failed", "Vungle", "value", reason);
                    }
                }, Video::onShowError);
    }

    /**
     * map is unused; it only fits the method to the filter lambda's argument.
     */
    static Boolean isNotInitialized(VunglePub vunglePub, Map map) {
        return !vunglePub.isInitialized();
    }

    static void publishNotInitialized(Map map) {
        Rx.publish(Wrapper.events, "interstitial_failed", "Vungle", "value", "vungle not initialized");
    }

    /**
     * Rethrows the stream error wrapped in OnErrorNotImplementedException, as every error handler
     * in this class does.
     */
    static void onLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    /**
     * Example: with the SDK initialized and an ad cached, a load request publishes
     * interstitial_loaded at once. With nothing cached, it calls loadAd and publishes nothing
     * here.
     */
    static void loadInterstitialAd(VunglePub vunglePub, String interstitialPlacementId, Map map) {
        if (vunglePub.isAdPlayable(interstitialPlacementId)) {
            Logger.d(TAG, "video loaded");
            Rx.publish(Wrapper.events, "interstitial_loaded", "Vungle");
            return;
        }
        Logger.d(TAG, "try reload video");
        // The loaded or failed event for this download comes later from onAdAvailabilityUpdate.
        vunglePub.loadAd(interstitialPlacementId);
    }

    static void onRetryLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    static void onShowError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    @Override
    public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        // Closed is published on every end of this placement, regardless of wasSuccessfulView.
        if (placementReferenceId.equals(this.interstitialPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdEnd");
            Rx.publish(Wrapper.events, "interstitial_closed", "Vungle");
        }
    }

    @Override
    public void onAdStart(@NonNull String placementReferenceId) {
        if (placementReferenceId.equals(this.interstitialPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdStart");
            Rx.publish(Wrapper.events, "interstitial_shown", "Vungle");
        }
    }

    @Override
    public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
        if (placementReferenceId.equals(this.interstitialPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onUnableToPlayAd. " + reason);
            // The SDK's reason is passed through as the failure value.
            Rx.publish(Wrapper.events, "interstitial_failed", "Vungle", "value", reason);
        }
    }

    @Override
    public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
        if (placementReferenceId.equals(this.interstitialPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdAvailabilityUpdate. isAdAvailable = " + isAdAvailable);
            if (isAdAvailable) {
                // Completes a download started by loadInterstitialAd.
                Rx.publish(Wrapper.events, "interstitial_loaded", "Vungle");
            } else {
                // On this branch the text always reads "isAdAvailable = false".
                Rx.publish(Wrapper.events, "interstitial_failed", "Vungle", "value", "isAdAvailable = " + isAdAvailable);
            }
        }
    }

}
