/*
 * Connects the Rx event bus to the Vungle SDK for one rewarded placement. Load requests are routed
 * by SDK initialization: when the SDK is not initialized, rewarded_failed is published at once.
 * When it is initialized, rewarded_loaded is reported for a cached ad, or loadAd is called and the
 * result waits for onAdAvailabilityUpdate. Show requests either play the ad with a customized
 * cancel dialog or publish rewarded_failed. None of these subscriptions use a takeUntil, so a
 * disable_ad event does not stop them. SDK callbacks for the stored placement become
 * rewarded_shown, rewarded_rewarded, rewarded_closed, rewarded_loaded and rewarded_failed events.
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

import rx.exceptions.OnErrorNotImplementedException;

public class RewardedVideo implements VungleAdEventListener {
    private static RewardedVideo instance;
    private static final String TAG = "SSDLOG-Vungle-rewarded";
    /**
     * Placement id matched by every listener callback; events for any other placement are ignored.
     */
    private String rewardedPlacementId = null;

    /**
     * Lazy singleton: only the first caller's vunglePub and placement id are captured by the
     * constructor's subscriptions, and later arguments are ignored. A constructor exception is
     * rethrown as a RuntimeException.
     */
    protected static synchronized RewardedVideo getInstance(VunglePub vunglePub, String rewardedPlacementId) {
        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new RewardedVideo(vunglePub, rewardedPlacementId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    private RewardedVideo(VunglePub vunglePub, String rewardedPlacementId) {
        Logger.d(TAG, "rewarded video init with placementId = " + rewardedPlacementId);
        this.rewardedPlacementId = rewardedPlacementId;
        // This subscription and the next use opposite initialization checks, so the SDK state at
        // the moment each filter runs decides which one handles a load request.
        Rx.subscribe("load_rewarded_network")
                .filter(map -> isVungleInitialized(vunglePub, map))
                .subscribe(map -> loadRewardedAd(vunglePub, rewardedPlacementId, map), RewardedVideo::onLoadError);
        Rx.subscribe("load_rewarded_network")
                .filter(map -> !vunglePub.isInitialized())
                .subscribe(RewardedVideo::publishNotInitialized, RewardedVideo::onRetryLoadError);
        // One subscriber handles both outcomes, so every show request leads either to playAd or to
        // a rewarded_failed event.
        Rx.subscribe("show_rewarded_network")
                .subscribe(map -> {
                    if (vunglePub.isAdPlayable(rewardedPlacementId)) {
                        Logger.d(TAG, "show rewarded video");
                        AdConfig overrideConfig = new AdConfig();
                        // Texts for the dialog the SDK shows when the user tries to leave an
                        // incentivized video early.
                        overrideConfig.setIncentivizedCancelDialogTitle("Close video?");
                        overrideConfig.setIncentivizedCancelDialogBodyText("Closing this video early will prevent you from earning your reward. Are you sure?");
                        overrideConfig.setIncentivizedCancelDialogCloseButtonText("Close video");
                        overrideConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep watching");
                        vunglePub.playAd(rewardedPlacementId, overrideConfig);
                    } else {
                        // The reason includes the placement id, so the failure names which
                        // placement could not be shown.
                        String reason = "fail show, rewarded video is not isAdPlayable. id = " + rewardedPlacementId;
                        Logger.d(TAG, reason);
                        Rx.publish(Wrapper.events, "rewarded_failed", "Vungle", "value", reason);
                    }
                        }, RewardedVideo::onShowError);
    }

    /**
     * map is unused; the parameter only fits the method to the filter lambda's argument.
     */
    static Boolean isVungleInitialized(VunglePub vunglePub, Map map) {
        return vunglePub.isInitialized();
    }

    /**
     * A cached ad is reported loaded immediately. Otherwise a download is requested, and its
     * outcome is published later by onAdAvailabilityUpdate.
     */
    static void loadRewardedAd(VunglePub vunglePub, String rewardedPlacementId, Map map) {
        if (vunglePub.isAdPlayable(rewardedPlacementId)) {
            Logger.d(TAG, "rewarded video loaded");
            Rx.publish(Wrapper.events, "rewarded_loaded", "Vungle");
            return;
        }
        Logger.d(TAG, "try reload rewarded video");
        vunglePub.loadAd(rewardedPlacementId);
    }

    /**
     * Rethrows the stream error wrapped in OnErrorNotImplementedException; every error handler
     * here does the same.
     */
    static void onLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    static void publishNotInitialized(Map map) {
        Rx.publish(Wrapper.events, "rewarded_failed", "Vungle", "value", "vungle not initialized");
    }


    static void onRetryLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    static void onShowError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    @Override
    public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        if (placementReferenceId.equals(this.rewardedPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdEnd. wasSuccessfulView = " + wasSuccessfulView);
            // The reward is published only after a successful view, with the fixed value 3, and
            // before rewarded_closed, so a listener sees the reward first.
            if (wasSuccessfulView) {
                Rx.publish(Wrapper.events, "rewarded_rewarded", "Vungle", "value", 3);
            }
            // Closed is published for every end of this placement, whether or not a reward was
            // given.
            Rx.publish(Wrapper.events, "rewarded_closed", "Vungle");
        }
    }

    @Override
    public void onAdStart(@NonNull String placementReferenceId) {
        if (placementReferenceId.equals(this.rewardedPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdStart");
            Rx.publish(Wrapper.events, "rewarded_shown", "Vungle");
        }
    }

    @Override
    public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
        if (placementReferenceId.equals(this.rewardedPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onUnableToPlayAd. " + reason);
            // The reason text from the SDK is passed through unchanged.
            Rx.publish(Wrapper.events, "rewarded_failed", "Vungle", "value", reason);
        }
    }

    @Override
    public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
        if (placementReferenceId.equals(this.rewardedPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdAvailabilityUpdate. isAdAvailable = " + isAdAvailable);
            if (isAdAvailable) {
                // Completes a download started by loadRewardedAd when its ad becomes available.
                Rx.publish(Wrapper.events, "rewarded_loaded", "Vungle");
            } else {
                // On this branch the text always reads "isAdAvailable = false".
                Rx.publish(Wrapper.events, "rewarded_failed", "Vungle", "value", "isAdAvailable = " + isAdAvailable);
            }
        }
    }
}
