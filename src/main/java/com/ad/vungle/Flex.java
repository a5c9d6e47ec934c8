/*
 * Bridges the app's Rx event bus to the Vungle SDK for one flex placement. The constructor
 * subscribes to load, close and show requests by name. Load and close requests stop being handled
 * after the first disable_ad event, while show requests keep being served. Load requests are split
 * by SDK initialization: an uninitialized SDK gets an immediate flex_failed, and an initialized
 * one either reports flex_loaded for an already playable ad or starts a download. The listener
 * callbacks then turn SDK outcomes for the stored placement into flex_shown, flex_close,
 * flex_loaded and flex_failed events.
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

public class Flex implements VungleAdEventListener {
    private static Flex instance;
    private static final String TAG = "SSDLOG-Vungle-flex";
    /**
     * Placement id that every listener callback compares against, so callbacks for any other
     * placement publish nothing.
     */
    private String flexPlacementId = null;

    /**
     * Lazily creates the single instance. Only the first call's arguments are used, so a later
     * call with a different placement id returns the instance bound to the first id. Any exception
     * from the constructor is rethrown wrapped in a RuntimeException.
     */
    protected static synchronized Flex getInstance(VunglePub vunglePub, String flexPlacementId) {
        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new Flex(vunglePub, flexPlacementId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    private Flex(VunglePub vunglePub, String flexPlacementId) {
        Logger.d(TAG, "video init with placementId = " + flexPlacementId);
        this.flexPlacementId = flexPlacementId;
        // Shared stop signal: each takeUntil below completes its chain on the first disable_ad
        // emission, and after that those requests get no reply at all.
        Observable<Void> disabling = Rx.subscribeVoid("disable_ad");
        // Separate subscription that only logs disable_ad and does not affect the chains that use
        // disabling.
        Rx.subscribeVoid("disable_ad")
                .subscribe(Flex::logDisableAd, Flex::onDisableAdError);
        // Runs beside the initialized-case subscription on the same event name; their opposite
        // filters route each request by the SDK state at the moment it is checked.
        Rx.subscribe("load_flex_network")
                .takeUntil(disabling)
                .filter(argMap -> !vunglePub.isInitialized())
                .subscribe(Flex::publishNotInitialized, Flex::onLoadError);

        // close the flex view ad when requested
        Rx.subscribe("close_flex_network")
                .takeUntil(disabling)
                .subscribe(argMap -> closeFlexAd(vunglePub, flexPlacementId, argMap), Flex::onCloseError);


        Rx.subscribe("load_flex_network")
                .takeUntil(disabling)
                .filter(argMap -> vunglePub.isInitialized())
                .subscribe(argMap -> {
                    // Ad already cached: report it loaded at once instead of downloading again.
                    if (vunglePub.isAdPlayable(flexPlacementId)) {
                        Rx.publish(Wrapper.events, "flex_loaded", "Vungle");
                        return;
                    }
                    // Not cached: start a download; its result comes back through
                    // onAdAvailabilityUpdate, not through this chain.
                    vunglePub.loadAd(flexPlacementId);
                                            }, Flex::onRetryLoadError);
        // This chain has no takeUntil, so it is not cut by disable_ad, and a request made while
        // nothing is playable is dropped by the filter without any failure event.
        Rx.subscribe("show_flex_network")
                .filter(argMap -> vunglePub.isAdPlayable(flexPlacementId))
                .subscribe(argMap -> {
                    Logger.d(TAG, "show flex");
                    // Default config with no overrides set.
                    AdConfig overrideConfig = new AdConfig();
                    vunglePub.playAd(flexPlacementId, overrideConfig);
                        }, Flex::onShowError);
    }

    static void logDisableAd(Void x) {
        Logger.d(TAG, "flex disable ad");
    }

    /**
     * Rethrows the stream error wrapped in OnErrorNotImplementedException, as every error handler
     * in this class does.
     */
    static void onDisableAdError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }
    static void publishNotInitialized(Map argMap) {
        Rx.publish(Wrapper.events, "flex_failed", "Vungle", "value", "vungle not initialized");
    }

    static void onLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    /**
     * argMap is ignored; the close always targets the placement captured at construction.
     */
    static void closeFlexAd(VunglePub vunglePub, String flexPlacementId, Map argMap) {
        vunglePub.closeFlexViewAd(flexPlacementId);
    }

    static void onCloseError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    static void onRetryLoadError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }

    static void onShowError(Throwable args) {
        throw new OnErrorNotImplementedException(args);
    }


    @Override
    public void onAdEnd(@NonNull String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
        // The callback carries a placement id, and only the one matching flexPlacementId is turned
        // into an event.
        if (placementReferenceId.equals(this.flexPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdEnd");
            // Published whatever wasSuccessfulView and wasCallToActionClicked are.
            Rx.publish(Wrapper.events, "flex_close", "Vungle");
        }
    }

    @Override
    public void onAdStart(@NonNull String placementReferenceId) {
        if (placementReferenceId.equals(this.flexPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdStart");
            Rx.publish(Wrapper.events, "flex_shown", "Vungle");
        }
    }

    @Override
    public void onUnableToPlayAd(@NonNull String placementReferenceId, String reason) {
        if (placementReferenceId.equals(this.flexPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onUnableToPlayAd. " + reason);
            Rx.publish(Wrapper.events, "flex_failed", "Vungle", "value", reason);
        }
    }

    @Override
    public void onAdAvailabilityUpdate(@NonNull String placementReferenceId, boolean isAdAvailable) {
        if (placementReferenceId.equals(this.flexPlacementId)) {
            Logger.d(TAG, placementReferenceId + " onAdAvailabilityUpdate. isAdAvailable = " + isAdAvailable);
            if (isAdAvailable) {
                // Completes a loadAd started by a load request, e.g. a request with nothing cached
                // calls loadAd, then true arrives here and flex_loaded is published.
                Rx.publish(Wrapper.events, "flex_loaded", "Vungle");
            } else {
                // The reason is built from the flag, so on this branch it always reads
                // "isAdAvailable = false".
                Rx.publish(Wrapper.events, "flex_failed", "Vungle", "value", "isAdAvailable = " + isAdAvailable);
            }
        }
    }
}
