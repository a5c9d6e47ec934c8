/*
 * Initializes the Vungle SDK once, with placement IDs read from an app JSON that arrives together
 * with an ad_enabled event, and forwards activity resume and pause to the shared VunglePub
 * instance. The static block wires the Rx streams. The first ad_enabled event paired with an
 * app_json event fills appJson. The first activity creation is then zipped with that JSON and
 * triggers initialization, along with a flag saying whether ads were disabled.
 * vungleInitialization registers a listener per configured placement and, on SDK success,
 * publishes one init topic per placement.
 */
package com.ad.vungle;

import android.app.Activity;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class Vungle extends Wrapper {
    final static String TAG = "SSDLOG-Vungle";
    static final String VUNGLE = "Vungle";
    private static final VunglePub vunglePub = VunglePub.getInstance();
    private static String vungleApplicationId = "", vungleInterstitialPlacementID = "", vungleRewardedPlacementID = "", vungleFlexPlacementID = "";
    private static String VUNGLE_APPLICATION_ID = "VungleApplicationID",
            VUNGLE_INTERSTITIAL_PLACEMENT_ID = "VungleInterstitialPlacementID",
            VUNGLE_REWARDED_PLACEMENT_ID = "VungleRewardedPlacementID",
            VUNGLE_FLEX_PLACEMENT_ID = "VungleFlexViewPlacementID";

    /**
     * Emits at most once, on whichever of the two disable topics fires first; share lets both
     * pipelines in the static block use that single emission.
     */
    private static Observable<Map<String, Object>> disableAd = Rx.subscribe("ad_disabled").mergeWith(Rx.subscribe("disable_ad")).take(1).share();

    /**
     * Seeded with an empty JSONObject so getValue is never null; the seed is dropped by skip(1)
     * before the activity is zipped with it.
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());

    static {
        // ad_enabled events stop counting once disableAd fires. Each remaining one is zipped in
        // order with an app_json event, and only the first pair's JSON is stored.
        Rx.subscribe("ad_enabled").takeUntil(disableAd).zipWith(Rx.subscribe("app_json", JSONObject.class), Vungle::selectAppJson).take(1).subscribe(Vungle::setAppJson, Vungle::onAppJsonError);
        // The flag is false after ad_enabled and true after a disable event. withLatestFrom pairs
        // the activity with whichever came last, and only the first resulting pair starts
        // initialization.
        Rx.subscribeToLifecycle("activity_on_create").zipWith(appJson.skip(1), Vungle::selectActivity).withLatestFrom(Rx.subscribe("ad_enabled").map(Vungle::mapToFalse).mergeWith(disableAd.map(Vungle::mapToTrue)), Pair::new).take(1).subscribe(Vungle::initVungleFromAppJson, Vungle::onInitError);
        // These run for every resume and pause, not once, and do not wait for initialization.
        Rx.subscribeToLifecycle("activity_on_resume").subscribe(Vungle::onResumeActivity, Vungle::onResumeError);
        Rx.subscribeToLifecycle("activity_on_pause").subscribe(Vungle::onPauseActivity, Vungle::onPauseError);
    }

    static JSONObject selectAppJson(Map ad_enabled, JSONObject app_json) {
        return app_json;
    }

    static void setAppJson(JSONObject app_json) {
        appJson.onNext(app_json);
    }

    /**
     * Every error handler here rethrows as OnErrorNotImplementedException, so a failing stream
     * surfaces the error rather than ending quietly.
     */
    static void onAppJsonError(Throwable throwable) {
        throw new OnErrorNotImplementedException(throwable);
    }

    static Activity selectActivity(Activity activity, @SuppressWarnings("unused") JSONObject app_json) {
        return activity;
    }

    static Boolean mapToFalse(@SuppressWarnings("unused") Map ad_enabled) {
        return false;
    }

    static Boolean mapToTrue(@SuppressWarnings("unused") Map ad_disabled) {
        return true;
    }

    /**
     * Reads the latest stored JSON; optString yields an empty string for a missing key, which
     * vungleInitialization treats as an unconfigured placement.
     */
    static void initVungleFromAppJson(Pair<Activity, Boolean> activityAd) {
        vungleApplicationId = appJson.getValue().optString(VUNGLE_APPLICATION_ID);
        vungleInterstitialPlacementID = appJson.getValue().optString(VUNGLE_INTERSTITIAL_PLACEMENT_ID);
        vungleRewardedPlacementID = appJson.getValue().optString(VUNGLE_REWARDED_PLACEMENT_ID);
        vungleFlexPlacementID = appJson.getValue().optString(VUNGLE_FLEX_PLACEMENT_ID);
        vungleInitialization(activityAd.second, activityAd.first);
    }

    static void onInitError(Throwable throwable) {
        throw new OnErrorNotImplementedException(throwable);
    }

    static void onResumeActivity(@SuppressWarnings("unused") Activity activity) {
        vunglePub.onResume();
    }

    static void onResumeError(Throwable throwable) {
        throw new OnErrorNotImplementedException(throwable);
    }

    static void onPauseActivity(@SuppressWarnings("unused") Activity activity) {
        vunglePub.onPause();
    }

    static void onPauseError(Throwable throwable) {
        throw new OnErrorNotImplementedException(throwable);
    }

    /**
     * The three lists are filled in step, so each placement ID has its listener and its init
     * topic. For example, interstitial "A", rewarded empty and flex "B" with disableAd false give
     * placements [A, B] and topics [interstitial_init, flex_init].
     */
    private static void vungleInitialization(boolean disableAd, Activity activity) {

        List<String> placementList = new ArrayList<>();
        List<String> ads = new ArrayList<>();
        List<VungleAdEventListener> vungleListenerList = new ArrayList<>();

        if (!Strings.isStringEmptyOrNull(vungleInterstitialPlacementID) && !disableAd) {
            placementList.add(vungleInterstitialPlacementID);
            vungleListenerList.add(Video.getInstance(vunglePub, vungleInterstitialPlacementID));
            ads.add("interstitial_init");
        }

        // Unlike interstitial and flex, the rewarded placement is added even when disableAd is
        // true.
        if (!Strings.isStringEmptyOrNull(vungleRewardedPlacementID)) {
            placementList.add(vungleRewardedPlacementID);
            vungleListenerList.add(RewardedVideo.getInstance(vunglePub,vungleRewardedPlacementID));
            ads.add("rewarded_init");
        }

        if (!Strings.isStringEmptyOrNull(vungleFlexPlacementID) && !disableAd) {
            placementList.add(vungleFlexPlacementID);
            vungleListenerList.add(Flex.getInstance(vunglePub,vungleFlexPlacementID));
            ads.add("flex_init");
        }

        // The SDK is initialized with only the placements gathered above; listeners are attached
        // after it reports success.
        vunglePub.init(activity, vungleApplicationId, placementList.toArray(new String[placementList.size()]),
                new VungleInitListener() {
                    // Any listeners already on the shared VunglePub are cleared first. Then one is
                    // added per placement, and each init topic is published with the Vungle name.
                    @Override
                    public void onSuccess() {

                        //remove all listeners
                        vunglePub.clearEventListeners();

                        Logger.d(TAG, "Vungle init success");

                        for (VungleAdEventListener tempListener: vungleListenerList) {

                            Logger.d(TAG, "Add " + tempListener.getClass());

                            //add listener for each Ad Placement ID
                            vunglePub.addEventListeners(tempListener);
                        }

                        //inform that Vungle ad has been initiated
                        for (String ad : ads)
                            Rx.publish(ad, VUNGLE);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure it only logs: no listeners are added and no init topic is
                        // published.
                        Logger.e(TAG, "Vungle init failed.\n" + throwable.getMessage());
                    }
                });
    }
}
