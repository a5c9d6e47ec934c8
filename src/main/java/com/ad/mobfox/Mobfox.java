/*
 * Connects a Mobfox banner to an Rx event bus through subscriptions set up once in the static
 * initializer. The first "ad_enabled" paired with "app_json" stores the app config in appJson,
 * which gates banner creation. "banner_enable" then builds a sized Banner for the latest resumed
 * activity and publishes it as "banner_get". "banner_load" loads the latest published banner. Any
 * disable event ends these chains.
 */
package com.ad.mobfox;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mobfox.sdk.bannerads.Banner;
import com.mobfox.sdk.bannerads.BannerListener;
import com.ssd.utils.Dips;

import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class Mobfox extends Wrapper{
    public static final String MOBFOX = "Mobfox";
    private static final int LARGE_WIDTH = 728;
    private static final int LARGE_HEIGHT = 90;
    private static final int SMALL_WIDTH = 320;
    private static final int SMALL_HEIGHT = 50;
    private static final String MOB_FOX_INVENTORY_HASH = "MobFoxInventoryHash";
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());
    /**
     * Emits once on whichever of "ad_disabled" or "disable_ad" comes first and then completes;
     * share() lets every takeUntil below reuse one upstream subscription.
     */
    private static Observable<Map<String,Object>> disableAd =
            Rx.subscribe("ad_disabled")
            .mergeWith(Rx.subscribe("disable_ad"))
            .take(1)
            .share();

    static {

        // Only the first "ad_enabled" is zipped with the first "app_json", and take(1) then ends
        // the chain, so the config is stored once.
        Rx.subscribe("ad_enabled")
                .takeUntil(disableAd)
                .zipWith(Rx.subscribe("app_json", JSONObject.class), (a, json) -> json)
                .take(1)
                .subscribe(json -> {
                    appJson.onNext(json);
                }, e -> {
                    // Errors are rethrown rather than silently dropped.
                    throw new OnErrorNotImplementedException(e);
                });


        // Zipping with appJson.skip(1) pairs "banner_enable" events one-to-one with stored
        // configs, and only one config arrives, so at most one banner is built. withLatestFrom
        // drops the event if no activity has resumed yet.
        Rx.subscribe("banner_enable", Boolean.class)
                .takeUntil(disableAd)
                .zipWith(appJson.skip(1), (standard, json) -> standard)
                .withLatestFrom(Rx.subscribeToLifecycle("activity_on_resume"), (Boolean standard, Activity activity) -> {
                    int width;
                    int height;
                    // true gives a 320x50 dp banner, false gives 728x90 dp; Dips converts these to
                    // pixels for the activity's screen.
                    if (standard) {
                        width = SMALL_WIDTH;
                        height = SMALL_HEIGHT;
                    } else {
                        width = LARGE_WIDTH;
                        height = LARGE_HEIGHT;
                    }
                    RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(width, activity), Dips.dipsToIntPixels(height,activity));
                    Banner banner = new Banner(activity);
                    banner.setInventoryHash(appJson.getValue().optString(MOB_FOX_INVENTORY_HASH));
                    banner.setLayoutParams(bannerParams);
                    banner.setListener(new BannerListener() {
                        @Override
                        public void onBannerLoaded(View view) {
                            // Listener callbacks report outcomes back to the bus tagged with
                            // MOBFOX; a no-fill is reported as a failure with reason "no_fill".
                            Rx.publish("banner_loaded", MOBFOX, view);
                        }

                        @Override
                        public void onBannerError(View view, Exception e) {
                            Rx.publish("banner_failed", MOBFOX, e.getMessage());
                        }

                        @Override
                        public void onBannerFinished() {

                        }

                        @Override
                        public void onBannerClicked(View view) {
                            Rx.publish("banner_clicked", MOBFOX);
                        }

                        @Override
                        public void onBannerClosed(View view) {

                        }

                        @Override
                        public void onNoFill(View view) {
                            Rx.publish("banner_failed", MOBFOX, "no_fill");
                        }
                    });
                    return banner;
                })
                .subscribe(banner -> {
                    Rx.publishMainThread("banner_get", MOBFOX, banner);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // A "banner_load" that arrives before any "banner_get" is dropped by withLatestFrom.
        Rx.subscribe("banner_load")
                .takeUntil(disableAd)
                .withLatestFrom(Rx.subscribe("banner_get", Banner.class), (map,banner) -> banner)
                .subscribe(banner -> {
                    banner.load();
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Disabling currently takes no action on the banner
        disableAd
                .mergeWith(Rx.subscribe("banner_disable"))
                .withLatestFrom(Rx.subscribe("banner_get", Banner.class), (map,banner) -> banner)
                .subscribe(banner -> {

                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

    }
}
