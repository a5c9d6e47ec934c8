/*
 * Places one app-wide banner view and a close cross on screen, driven by named events on the `Rx`
 * bus. The static block turns bus topics into shared streams, and each stream stops once ads are
 * disabled or the substrate is removed. `init()` subscribes the behaviour: it tracks visibility,
 * waits for loaded views, places them, refreshes on a timer, falls back to promo banners, and
 * follows activity lifecycle. `makeUp` builds a `Substrate` container per created activity, in a
 * `PopupWindow` for Unity projects and in the activity content otherwise. All state is static and
 * shared, and code that touches `substrate`, `popupWindow`, `bannerCross` or `adInstance` relies
 * on `makeUp` having set them.
 */
package com.ad.wrapper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.ssd.events.Event;
import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.Substrate;
import com.ssd.utils.Views;
import com.ssd.utils.info.DeviceInfo;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class Banner {
    /**
     * Milliseconds to wait for the ad SDK config, and the delay before the first `show_banner`
     * leads to a promo banner when no banner SDK has answered.
     */
    private static final int TIMEOUT = 5000;
    private static final int ERROR_TIMEOUT = 15000;
    private static final String TAG = "Banner";
    private static final String SET_PARENT_VIEW = "set_parent_view";
    private static final String BANNER_GET = "banner_get";
    public static final String BANNER_LOAD = "banner_load";
    public static final String BANNER_ENABLE = "banner_enable";
    public static final String BANNER_DISABLE = "banner_disable";
    private static final String BANNER_RELOAD = "banner_reload";
    /**
     * Starting value of `refreshRate`, and also the fixed retry delay after a failure while no
     * promo banner is available.
     */
    private static final int DEFAULT_REFRESH_RATE = 15000;
    /**
     * Used when `am_project.txt` has no `default_cross_position` key.
     */
    private static final boolean DEFAULT_CROSS_POSITION = true;

    /**
     * Set in `makeUp`; `enableCross` reads it, so a configuration change before the first `makeUp`
     * would find it null.
     */
    private static AdInstance adInstance;
    private static Substrate substrate;
    private static Substrate.HPosition hPosition;
    private static Substrate.VPosition vPosition;

    /**
     * Filled on each activity create from dips: 320x50 for phones and small tablets, 728x90
     * otherwise.
     */
    private static int bannerWidthPixel = 0;
    private static int bannerHeightPixel = 0;

    private static ImageView bannerCross;
    private static RelativeLayout imageViewRL;
    private static PopupWindow popupWindow;
    private static int refreshRate = DEFAULT_REFRESH_RATE;
    /**
     * When true the cross overlaps the banner corner, so the container grows by half a cross in
     * height; when false the cross sits beside the banner.
     */
    private static boolean CROSS_POSITION = DEFAULT_CROSS_POSITION;
    /**
     * Becomes true on the first `banner_get` and ends the promo fallback in `init`.
     */
    private static BehaviorSubject<Boolean> hasBannerSdk = BehaviorSubject.create(false);
    /**
     * Starts as null; `bannerView.skip(1)` waits for the first real view before visibility events
     * are applied.
     */
    private static BehaviorSubject<View> bannerView = BehaviorSubject.create((View) null);
    /**
     * Defaults to true until `app_json` says otherwise; it chooses between a popup window and
     * `addContentView`.
     */
    private static BehaviorSubject<Boolean> unity = BehaviorSubject.create(true);
    /**
     * Stays null until the config arrives; `parseAdSdkConfig` yields nothing while it is null.
     */
    private static BehaviorSubject<JSONObject> adSdkConfigJson = BehaviorSubject.create((JSONObject) null);
    /**
     * True for the 320x50 size and false for 728x90; this flag is sent with enable and disable
     * events.
     */
    private static BehaviorSubject<Boolean> standardBanner = BehaviorSubject.create(true);

    private static Observable<Void> bannerAdDisabled;
    private static Observable<Activity> onCreate;
    private static Observable<Activity> onResume;
    private static Observable<Activity> onAttachedToWindow;
    private static Observable<Activity> onPause;
    private static Observable<Activity> onDestroy;

    private static Observable<Void> bannerShown;
    private static Observable<Void> showBanner;
    private static Observable<View> bannerLoaded;
    private static Observable<View> promoBannerLoaded;
    private static Observable<View> bannerGet;
    private static Observable<Map> setParentView;
    private static Observable<Boolean> bannerVisible;

    /**
     * Current banner visibility, starting true; several streams read it with `getValue()` as a
     * gate.
     */
    private static BehaviorSubject<Boolean> bannerVisibleState;
    private static Observable<Void> bannerSwitchedToVisible;
    private static Observable<Void> bannerSwitchedToInvisible;
    private static BehaviorSubject<Boolean> promoAvailable;
    private static Observable<Map<String, Object>> bannerInit;
    private static Observable<Boolean> promoBannerInit;
    /**
     * Name of the publisher of the latest `banner_loaded`, sent as the source of `banner_shown`.
     */
    private static BehaviorSubject<String> sdk;

    static {
        // Only the first `app_json` counts. A `project_type` other than "unity", or a missing one,
        // which `optString` turns into an empty string, sets `unity` to false.
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .map(json -> json.optString("project_type"))
                .map(type -> type.equals("unity"))
                .subscribe(isUnity -> unity.onNext(isUnity),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Only the first config is taken; if none comes within 5 s, the timeout is logged and
        // `adSdkConfigJson` stays null.
        Rx.subscribe("ad_sdk_config_json", JSONObject.class)
                .take(1)
                .timeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(json -> adSdkConfigJson.onNext(json),
                        err -> Logger.w("Rx", "Banner: ad_sdk_config.txt not found"));

        // After a rotation or similar change, the cross container is rebuilt so its size follows
        // the new layout; this is skipped until a container exists.
        Rx.subscribe("on_configuration_changed", Configuration.class)
                .subscribe(new Action1<Configuration>() {
                    @Override
                    public void call(Configuration newConfig) {
                        if (imageViewRL != null) {
                            enableCross(adInstance.currentActivity);
                        }
                    }
                },
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // `ad_disabled` ends everything only once, while every `substrate_remove` emits; `share`
        // lets many `takeUntil` calls use one bus subscription.
        bannerAdDisabled = Observable.merge(Rx.subscribeVoid("ad_disabled").take(1).share(),
                Rx.subscribeVoid("substrate_remove"));

        // `share` makes every subscriber reuse one bus subscription. `onDestroy`, `bannerGet`,
        // `setParentView` and `bannerVisible` are not shared, so each subscriber subscribes to the
        // bus on its own.
        onCreate = Rx.subscribeToLifecycle("activity_on_create")
                .takeUntil(bannerAdDisabled)
                .share();

        onResume = Rx.subscribeToLifecycle("activity_on_resume")
                .takeUntil(bannerAdDisabled)
                .share();

        onAttachedToWindow = Rx.subscribeToLifecycle("activity_on_attached_to_window")
                .takeUntil(bannerAdDisabled)
                .share();

        onPause = Rx.subscribeToLifecycle("activity_on_pause")
                .takeUntil(bannerAdDisabled)
                .share();

        onDestroy = Rx.subscribeToLifecycle("activity_on_destroy")
                .takeUntil(bannerAdDisabled);

        bannerShown = Rx.subscribeVoid("banner_shown").takeUntil(bannerAdDisabled).share();

        showBanner = Rx.subscribeVoid("show_banner").takeUntil(bannerAdDisabled).share();

        bannerLoaded = Rx.subscribe("banner_loaded", View.class).takeUntil(bannerAdDisabled).share();

        promoBannerLoaded = Rx.subscribe("promo_banner_loaded", View.class).takeUntil(bannerAdDisabled).share();

        bannerGet = Rx.subscribe(BANNER_GET, View.class).takeUntil(bannerAdDisabled);

        setParentView = Rx.subscribe(SET_PARENT_VIEW, Map.class).takeUntil(bannerAdDisabled);

        bannerVisible = Rx.subscribe("banner_visible", Boolean.class).takeUntil(bannerAdDisabled);

        bannerVisibleState = BehaviorSubject.create(true);

        // Emits once per change from false to true. For the states true, false, true, the false
        // starts an inner watch and the next true emits. The initial true emits nothing, and
        // `switchMap` drops an older watch.
        bannerSwitchedToVisible = bannerVisibleState
                .filter(visible -> !visible)
                .switchMap(invisible -> bannerVisibleState
                        .filter(visible -> visible)
                        .map((Object i) -> (Void) null)
                        .take(1))
                .takeUntil(bannerAdDisabled);

        // The mirror image: the initial true already arms a watch, so the first false after start
        // emits.
        bannerSwitchedToInvisible = bannerVisibleState
                .filter(visible -> visible)
                .switchMap(visible -> bannerVisibleState
                        .filter(invisible -> !invisible)
                        .map((Object i) -> (Void) null)
                        .take(1))
                .takeUntil(bannerAdDisabled);

        promoAvailable = BehaviorSubject.create(false);

        bannerInit = Rx.subscribe("banner_init").takeUntil(bannerAdDisabled);

        promoBannerInit = Rx.subscribe("promo_banner_init", Boolean.class).takeUntil(bannerAdDisabled);

        sdk = BehaviorSubject.create((String) null);
    }


    /**
     * Does nothing unless `adInstance.enableCross()` is true. Otherwise it detaches the old cross
     * container, builds a new one and adds it at the current position. The banner view must carry
     * `RelativeLayout.LayoutParams`.
     */
    private static void enableCross(Context context) {
        if (adInstance.enableCross()) {
            Views.removeFromParent(imageViewRL);
            setImgParams(context);
            substrate.addView(imageViewRL, hPosition, vPosition);
        }
    }

    /**
     * The cross side is 3/7 of the banner height, using integer division: a 150 px banner gives a
     * 64 px cross. The cross is pinned to the container bottom for top banners and to the top
     * otherwise, and to the right unless the banner is on the right. Centered banners reserve two
     * cross widths in `viewWidth`.
     */
    private static void setImgParams(Context context) {
        RelativeLayout.LayoutParams bannerViewParams = (RelativeLayout.LayoutParams) bannerView.getValue().getLayoutParams();

        String vP = vPosition.toString();
        String hP = hPosition.toString();

        RelativeLayout.LayoutParams bannerCrossParams = new RelativeLayout.LayoutParams(bannerViewParams.height * 3 / 7, bannerViewParams.height * 3 / 7);

        RelativeLayout.LayoutParams rlParams;

        int viewWidth = bannerViewParams.width + bannerCrossParams.width;

        // Positions are matched by the enums' `toString()` text; a pair not listed leaves the
        // cross without rules, at the container's top left.
        if (vP.equals("top") && hP.equals("center")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewWidth = bannerViewParams.width + bannerCrossParams.width * 2;
        } else if (vP.equals("bottom") && hP.equals("center")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewWidth = bannerViewParams.width + bannerCrossParams.width * 2;
        } else if (vP.equals("center") && hP.equals("center")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewWidth = bannerViewParams.width + bannerCrossParams.width * 2;
        } else if (vP.equals("top") && hP.equals("left")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vP.equals("bottom") && hP.equals("left")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vP.equals("center") && hP.equals("left")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (vP.equals("top") && hP.equals("right")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (vP.equals("bottom") && hP.equals("right")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (vP.equals("center") && hP.equals("right")) {
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            bannerCrossParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        bannerCross.setLayoutParams(bannerCrossParams);

        // A view can have only one parent, so the cross leaves the old container before it joins
        // the new one.
        if (imageViewRL != null) {
            imageViewRL.removeView(bannerCross);
        }
        imageViewRL = new RelativeLayout(context);

        // For example, a 960x150 banner with a 64 px cross gives a 1024x182 container. A width of
        // -1 (MATCH_PARENT) is kept as match parent.
        if (CROSS_POSITION) {
            if (bannerViewParams.width != -1) {
                rlParams = new RelativeLayout.LayoutParams(bannerViewParams.width +
                        bannerCrossParams.width, bannerViewParams.height +
                        bannerCrossParams.height / 2);
            } else {
                rlParams = new RelativeLayout.LayoutParams(-1, bannerViewParams.height + bannerCrossParams.height / 2);
            }
            bannerCross.setVisibility(View.VISIBLE);
        } else {
            // The container is as tall as the banner. The cross is hidden when banner plus cross
            // would be as wide as the screen or wider.
            rlParams = new RelativeLayout.LayoutParams(viewWidth, bannerViewParams.height);
            bannerCross.setVisibility(viewWidth >= DeviceInfo.getScreenWidth(context) ? View.INVISIBLE : View.VISIBLE);
        }

        imageViewRL.setLayoutParams(rlParams);
        imageViewRL.addView(bannerCross);
    }

    /**
     * Gravity for placing the popup; any position other than TOP or CENTER falls back to bottom.
     */
    private static int gravityVertical() {
        switch (vPosition) {
            case TOP:
                return Gravity.TOP;
            case CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.BOTTOM;
        }
    }

    @SuppressLint("RtlHardcoded")
    private static int gravityHorizontal() {
        switch (hPosition) {
            case RIGHT:
                return Gravity.RIGHT;
            case LEFT:
                return Gravity.LEFT;
            case CENTER:
                return Gravity.CENTER;
            default:
                return Gravity.BOTTOM;
        }
    }


    /**
     * Wires all subscriptions. Each call adds another full set of subscribers, so it must run only
     * once.
     */
    static void init() {
        // Removes the substrate if no banner source shows up in time
        Observable.timer(10000, TimeUnit.MILLISECONDS)
                .takeUntil(Observable.merge(bannerInit, bannerGet, promoBannerInit.filter(p -> p)).take(1))
                .subscribe(ignored -> Rx.publish("substrate_remove", TAG),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // The first `promo_banner_available` sets `promoAvailable` to true, and nothing sets it
        // back, so failures then go to promo banners.
        Rx.subscribeVoid("promo_banner_available")
                .take(1)
                .takeUntil(bannerAdDisabled)
                .subscribe(ignored -> promoAvailable.onNext(true),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // The first `banner_get` marks that a banner SDK is present. The view is attached only if
        // nothing already holds it.
        bannerGet.take(1)
                .subscribe(view -> {
                    hasBannerSdk.onNext(true);
                    if (view.getParent() == null) {
                        setView(view);
                    }
                },
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // The map carries the view under "banner" and the activity under "activity"; after placing
        // the view, `banner_reload` is sent with that activity.
        setParentView.subscribe(map -> {
            View view = (View) map.get("banner");
            if (view.getParent() == null) {
                setView(view);
            }
            Rx.publish(BANNER_RELOAD, TAG, "Activity", map.get("activity"));
        });

        // Turns visibility changes into enable and disable events, each carrying the current
        // `standardBanner` value.
        bannerSwitchedToVisible
                .map(ignored -> BANNER_ENABLE)
                .mergeWith(bannerSwitchedToInvisible.map(ignored -> BANNER_DISABLE))
                .subscribe(eventName -> Rx.publish(eventName, TAG, standardBanner.getValue()),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // On the first create only, reads the cross position from `am_project.txt`. A file that is
        // not valid JSON ends in the error handler, which throws.
        onCreate.take(1)
                .concatMap(Banner::getDefaultCrossPositionFromAmProject)
                .doOnNext(Banner::logDefaultCrossPosition)
                .subscribe(Banner::setCrossPosition,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // `distinctUntilChanged` keeps repeated equal values from re-arming the watches in the two
        // switch streams.
        bannerVisible
                .distinctUntilChanged()
                .subscribe(visible -> bannerVisibleState.onNext(visible),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Disable and load events hide the banner and `banner_shown` shows it. These are ignored
        // until a real view has replaced the initial null.
        Observable.merge(Observable.merge(Rx.subscribeVoid(BANNER_DISABLE), Rx.subscribeVoid(BANNER_LOAD))
                .map(ignored -> View.INVISIBLE), bannerShown.map(ignored -> View.VISIBLE))
                .takeUntil(bannerAdDisabled)
                .skipUntil(bannerView.skip(1))
                .subscribe(visibility -> {
                    // A cross already INVISIBLE, for example because the container is too wide,
                    // stays invisible; otherwise it follows the banner.
                    bannerCross.setVisibility(bannerCross.getVisibility() == View.INVISIBLE ? bannerCross.getVisibility() : visibility);
                    bannerView.getValue().setVisibility(visibility);
                },
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // The first `show_banner` is delayed 5 s, and later ones pass at once after it. Each of
        // them publishes `show_promo_banner`, until `hasBannerSdk` turns true.
        showBanner.delay(TIMEOUT, TimeUnit.MILLISECONDS).take(1).concatWith(showBanner)
                .takeUntil(hasBannerSdk.filter(has -> has))
                .subscribe(ignored -> Rx.publish("show_promo_banner", TAG + "@HasNotBannerSDK"),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Failures count only while the banner is visible. They are grouped by `promoAvailable` at
        // the time of the failure: true sends `show_promo_banner` at once, false retries
        // `show_banner` after 15 s. A key's group is created once, so `switchMap` moves at most
        // once, from the false group to the true group, and drops retries still pending.
        Rx.subscribe("banner_failed")
                .takeUntil(bannerAdDisabled)
                .filter(event -> bannerVisibleState.getValue())
                .groupBy(event -> promoAvailable.getValue())
                .switchMap(group -> group.getKey() ? group.map(e -> "show_promo_banner") :
                        group.delay(DEFAULT_REFRESH_RATE, TimeUnit.MILLISECONDS).map(e -> "show_banner"))
                .subscribe(event -> Rx.publish(event, TAG + "@Fail"),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Each `show_banner` waits for the next load from either source, and a newer request drops
        // the older wait. `share` lets the two consumers below use one wait.
        Observable<View> newView = showBanner
                .switchMap(ignored -> bannerLoadedOnce(null))
                .filter(bannerView -> bannerVisibleForView(bannerView))
                .share();

        // Stores the view, takes the latest resumed activity and places the banner. A view that
        // arrives before any resume is dropped by `withLatestFrom`.
        Observable<Activity> newViewFirstReady = newView
                .doOnNext(Banner::setBannerView)
                .withLatestFrom(onResume, Banner::passActivityFromView)
                .doOnNext(Banner::onBannerShown);

        Rx.subscribePublisher("banner_loaded")
                .takeUntil(bannerAdDisabled)
                .subscribe(Banner::setSdk,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // `newViewFirstReady` runs only through this `withLatestFrom`. `banner_shown` is published
        // with the latest SDK name as its source, and never before `newViewFirstReady` has
        // produced a value.
        newView.withLatestFrom(newViewFirstReady, Banner::sdkValueForView)
                .subscribe(Banner::publishBannerShown,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // The rate comes from the map's "value" entry in milliseconds; a value that is not an
        // `Integer` fails the cast and the error handler throws.
        Rx.subscribe("set_banner_refresh_rate")
                .takeUntil(bannerAdDisabled)
                .map(Banner::mapValue)
                .cast(Integer.class)
                .subscribe(Banner::setRefreshRate,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Each `banner_shown` restarts a timer of `refreshRate` ms, 15000 by default, and a pause
        // cancels it. When it fires while the banner is visible, a new `show_banner` is published.
        bannerShown
                .switchMap(ignored -> refreshTimer(ignored))
                .filter(ignored -> bannerVisibleState.getValue())
                .subscribe(Banner::publishScheduledShow,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Each `show_banner` while visible asks for a load for the latest resumed activity;
        // nothing happens before the first resume.
        showBanner
                .withLatestFrom(onResume, Banner::passActivityFromVoid)
                .filter(Banner::bannerVisibleForActivity)
                .subscribe(Banner::publishBannerLoad,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Phones always get 320x50 dp. A tablet narrower than 728 dp in pixels, or the listed
        // landscape case of 1280 px screen width with a 969 px banner, also gets 320x50. Any other
        // tablet keeps 728x90 and marks the banner as not standard.
        onCreate.subscribe(activity -> {
            bannerWidthPixel = Dips.dipsToIntPixels(728, activity);
            bannerHeightPixel = Dips.dipsToIntPixels(90, activity);

            if (DeviceInfo.isTablet(activity)) {
                boolean deviceWidthLessThanBannerSize = DeviceInfo.getScreenWidth(activity) < bannerWidthPixel;
                boolean tabletIsLandscape = DeviceInfo.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;

                boolean screenIs1280Wide = DeviceInfo.getScreenWidth(activity) == 1280;
                boolean bannerIs969Wide = bannerWidthPixel == 969;

                boolean deviceBannerWidth320 = (screenIs1280Wide
                        && bannerIs969Wide && tabletIsLandscape) || deviceWidthLessThanBannerSize;
                if (deviceBannerWidth320) {
                    bannerWidthPixel = Dips.dipsToIntPixels(320, activity);
                    bannerHeightPixel = Dips.dipsToIntPixels(50, activity);
                } else {
                    standardBanner.onNext(false);
                }
            } else {
                bannerWidthPixel = Dips.dipsToIntPixels(320, activity);
                bannerHeightPixel = Dips.dipsToIntPixels(50, activity);

            }
            Rx.publish(BANNER_ENABLE, TAG + "@OnCreate", "value", standardBanner.getValue());
        });

        // On disable: dismiss the popup, empty and detach the substrate, report a size of 0, and
        // announce the disable.
        bannerAdDisabled.subscribe(ignored -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (substrate != null) {
                substrate.removeAllViews();
                substrate.destroyDrawingCache();
                Views.removeFromParent(substrate);
            }
            Rx.publish("banner_height", TAG, "value", 0);
            Rx.publish("banner_width", TAG, "value", 0);
            Rx.publish(BANNER_DISABLE, TAG);
        });

        // Rebuilds the container on every create, and again when `unity` changes. Because `unity`
        // starts with a value, the first create builds at once.
        Observable.combineLatest(unity, onCreate, (isUnity, activity) -> activity)
                .subscribe(Banner::makeUp,
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // Three triggers ask for a banner: window attach, a resume of the same activity after its
        // pause and before its destroy, and a switch to visible. On resume, an activity that is
        // not the substrate's context is rebuilt first. The resume path then waits 500 ms and
        // returns to the main thread.
        Observable.merge(onAttachedToWindow.map(activity -> Pair.create(activity, "OnAttached")),
                onPause.flatMap(activity ->
                        onResume.takeUntil(onDestroy.filter(onDestroyActivity -> onDestroyActivity == activity))
                                .filter(activityOnResume -> activityOnResume == activity)
                                .groupBy(activityOnResume -> activityOnResume == substrate.getContext())
                                .concatMap(group -> group.getKey() ? group : group.doOnNext(Banner::makeUp))
                                .take(1)
                                .delay(500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(activityOnResume -> Pair.create(activityOnResume, "Pause|Resume"))
                ), bannerSwitchedToVisible.withLatestFrom(onResume, (ignored, activity) -> activity )
                .map(activity -> Pair.create(activity, "Visible")))
                .filter(ignored -> bannerVisibleState.getValue())
                .doOnNext(result -> {
                    // In Unity mode the popup is shown once, with the activity window's flags
                    // value passed as system UI visibility and gravity taken from the position.
                    if (unity.getValue() && !popupWindow.isShowing()) {
                        popupWindow.getContentView().setSystemUiVisibility(result.first.getWindow().getAttributes().flags);
                        popupWindow.showAtLocation(result.first.getWindow().getDecorView().getRootView(),
                                gravityHorizontal() | gravityVertical(), 0, 0);
                    }
                })
                .concatMap(result -> parseAdSdkConfig("excluded_classes", result.first)
                        .isEmpty()
                        .concatMap(empty -> empty ? Observable.just(result)
                                : Observable.<Pair<Activity, String>>empty().doOnCompleted(() -> Rx.publish("banner_visible", TAG + "@ExcludedClass", "value", false))))
                .subscribe(result -> Rx.publish("show_banner", TAG + "@" + result.second),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        // In Unity mode a pause or a switch to invisible dismisses a showing popup; this stops
        // once `unity` becomes false.
        onPause.map(activity -> (Object) null)
                .mergeWith(bannerVisibleState.filter(visible -> !visible))
                .takeUntil(unity.filter(isUnity -> !isUnity))
                .filter(ignored -> popupWindow.isShowing())
                .subscribe(a -> popupWindow.dismiss(),
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });
    }

    static void logDefaultCrossPosition(Boolean defaultPos) {
        Logger.i(TAG, "default cross position: " + defaultPos);
    }

    static void setCrossPosition(Boolean pos) {
        CROSS_POSITION = pos;
    }

    /**
     * Completes after the first view from either the SDK stream or the promo stream.
     */
    static Observable<View> bannerLoadedOnce(Void aVoid) {
        return Observable.merge(bannerLoaded, promoBannerLoaded).take(1);
    }

    /**
     * Ignores the view and gates on the current visibility state.
     */
    static Boolean bannerVisibleForView(View bannerView) {
        return bannerVisibleState.getValue();
    }

    static void setBannerView(View view) {
        bannerView.onNext(view);
    }

    /**
     * Combiner for `withLatestFrom`: keeps only the activity.
     */
    static Activity passActivityFromView(View view, Activity activity) {
        return activity;
    }

    /**
     * Rebuilds the substrate contents around the current banner and reports its layout size in
     * dips; this requires `RelativeLayout.LayoutParams` on the view.
     */
    static void onBannerShown(Activity activity) {
        substrate.removeAllViews();
        setView(bannerView.getValue());
        enableCross(activity);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerView.getValue().getLayoutParams();
        Rx.publish("banner_height", TAG, "value", Dips.pixelsToIntDips(params.height, activity));
        Rx.publish("banner_width", TAG, "value", Dips.pixelsToIntDips(params.width, activity));
    }

    static void setSdk(String bannerSdk) {
        sdk.onNext(bannerSdk);
    }

    /**
     * Ignores both arguments; the value is the SDK name last seen on `banner_loaded`.
     */
    static String sdkValueForView(View view, Activity activity) {
        return sdk.getValue();
    }

    static void publishBannerShown(String sdk) {
        Rx.publish("banner_shown", sdk);
    }

    /**
     * Bus payloads carry their value in the map under "value".
     */
    static Object mapValue(Map map) {
        return map.get("value");
    }

    static void setRefreshRate(Integer value) {
        refreshRate = value;
    }

    /**
     * Reads `refreshRate` when each timer starts, so a new rate applies from the next
     * `banner_shown`.
     */
    static Observable<Long> refreshTimer(Void v) {
        return Observable.timer(refreshRate, TimeUnit.MILLISECONDS).takeUntil(onPause);
    }

    static void publishScheduledShow(Long time) {
        Rx.publish("show_banner", TAG + "@Scheduled");
    }

    static Activity passActivityFromVoid(Void aVoid, Activity activity) {
        return activity;
    }

    static Boolean bannerVisibleForActivity(Activity activity) {
        return bannerVisibleState.getValue();
    }

    static void publishBannerLoad(Activity activity) {
        Rx.publish(BANNER_LOAD, TAG, "Activity", activity);
    }

    /**
     * `getBannerPosition` has no scheduler here, so `hPosition` and `vPosition` are set before the
     * substrate is built. The old substrate, popup and cross are replaced, not reused.
     */
    static void makeUp(Activity activity) {
        adInstance = AdInstance.getInstance(activity);
        getBannerPosition(activity)
                .subscribe(pair -> {
                    hPosition = pair.first;
                    vPosition = pair.second;
                },
                        err -> {
                            throw new OnErrorNotImplementedException(err);
                        });

        substrate = new Substrate(activity);
        Views.removeFromParent(substrate);

        Rx.publish("banner_height", TAG, "value", Dips.pixelsToIntDips(bannerHeightPixel, activity));
        Rx.publish("banner_width", TAG, "value", Dips.pixelsToIntDips(bannerWidthPixel, activity));

        if (unity.getValue()) {
            // The cross side is 50 or 90 dp times 3/7, which is 21 or 38 dp after integer
            // division. At density 2, a 640x100 px banner with a 42 px cross gives a 682x142 px
            // popup.
            int crossSize = Dips.dipsToIntPixels((standardBanner.getValue() ? 50 : 90) * 3 / 7, activity);
            int width = bannerWidthPixel + crossSize;
            int height = bannerHeightPixel + crossSize;
            popupWindow = new PopupWindow(width, height);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setContentView(substrate);
        } else {
            activity.addContentView(substrate, substrate.generateDefaultLayoutParams());
        }

        bannerCross = new ImageView(activity);
        bannerCross.setImageDrawable(loadDrawableFromAssets(activity));
        bannerCross.setOnClickListener((View v) -> {
            Logger.i(TAG, "Cross clicked");
            Rx.publish("cross_clicked", TAG);
            Event.showInnerInApp();
        });
    }

    /**
     * Returns null if `cross.png` cannot be opened or decoded; the stream is closed on both
     * outcomes.
     */
    private static Drawable loadDrawableFromAssets(Context context) {
        Drawable d = null;
        InputStream stream = null;
        try {
            AssetManager manager = context.getAssets();
            stream = manager.open("cross.png");
            d = Drawable.createFromStream(stream, null);
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {}
            }
        }
        return d;
    }

    /**
     * Detaches the view first, because a view can have only one parent.
     */
    private static void setView(View view) {
        Views.removeFromParent(view);
        substrate.addView(view, hPosition, vPosition);
    }

    /**
     * Emits each object in the named array whose "name" equals the activity's fully qualified
     * class name. It is empty when the config is null, the array is missing, or parsing fails.
     */
    private static Observable<JSONObject> parseAdSdkConfig(final String arrayName, Activity activity) {
        return Observable.just(adSdkConfigJson.getValue())
                .filter(json -> json != null)
                .map(json -> json.optJSONArray(arrayName))
                .filter(array -> array != null)
                .flatMap(array -> Observable.range(0, array.length()).map(array::optJSONObject))
                .filter(json -> json.optString("name") != null && json.optString("name").equals(activity.getClass().getName()))
                .onErrorResumeNext(Observable.empty());
    }

    /**
     * Each matching included entry with a `banner_position` is applied in turn by the subscriber
     * in `makeUp`, so the last one stands. With none, the positions come from `AdInstance`.
     */
    private static Observable<Pair<Substrate.HPosition, Substrate.VPosition>> getBannerPosition(Activity activity) {
        return parseAdSdkConfig("included_classes", activity)
                .map(json -> json.optJSONObject("banner_position"))
                .filter(json -> json != null)
                .concatMap(json -> Observable.zip(
                        Observable.just(json.optString("x")).filter(x -> x != null).map(Substrate.HPosition::detectPosition),
                        Observable.just(json.optString("y")).filter(y -> y != null).map(Substrate.VPosition::detectPosition),
                        Pair::create))
                .defaultIfEmpty(Pair.create(Substrate.HPosition.detectPosition(AdInstance.getInstance(activity).horizontalBannerPosition())
                        , Substrate.VPosition.detectPosition(AdInstance.getInstance(activity).verticalBannerPosition())));
    }

    /**
     * Reads the file on the IO scheduler, then parses the JSON and reads the flag on the main
     * thread.
     */
    static Observable<Boolean> getDefaultCrossPositionFromAmProject(Activity activity) {
        return Observable.fromCallable(() -> AssetsUtils.getAllFileData(activity, "am_project.txt"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(data -> Observable.fromCallable(() -> new JSONObject(data)))
                .map(json -> json.optBoolean("default_cross_position", DEFAULT_CROSS_POSITION));
    }
}
