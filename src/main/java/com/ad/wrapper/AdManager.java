/*
 * Tracks whether an interstitial may be shown and, on request, says which kind to show. init links
 * named streams from Rx.subscribe to static BehaviorSubject flags and sends results back through
 * Rx.publish. A timer counts seconds from each "restart_timer" and resets when an interstitial is
 * shown. The timer, the loaded flag and the promo flags combine into isReady. A
 * "show_interstitial" request then publishes the first available of the network, promo or hard
 * interstitial.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

class AdManager {

    private static final String AD_MANAGER = "AdManager";
    /**
     * Seconds the timer must reach before timerPassed turns true. It is volatile because the first
     * activity's "interstitial_delay" overwrites it on an io thread while the timer pipeline reads
     * it.
     */
    private static volatile long DELAY = 60; //sec
    private static final long DEFAULT_DELAY = 60; //sec

    /**
     * Each subject starts with a seed value, so combineLatest and getValue() have a value before
     * any event arrives.
     */
    private static BehaviorSubject<Boolean> interstitialLoaded = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> promoInterstitialAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> hardPromoAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> isCommercialReady = BehaviorSubject.create(false);
    /**
     * Seconds since the last "restart_timer". Its seed 0 is skipped downstream, so only real ticks
     * are compared and published.
     */
    private static BehaviorSubject<Long> timer = BehaviorSubject.create(0L);
    /**
     * Starts true, so the wait applies only after a shown interstitial sets it false.
     */
    private static BehaviorSubject<Boolean> timerPassed = BehaviorSubject.create(true);


    /**
     * Every subscription here lives for the whole process, so each call adds another full set of
     * handlers.
     */
    static void init() {
        // Commercial is loaded
        Rx.subscribe("is_commercial_loaded")
                .subscribe(AdManager::publishCommercialLoaded, AdManager::rethrowIsCommercialLoadedError);


        // Is interstitial loaded
        Observable
                .merge(Rx.subscribe("interstitial_loaded").map(AdManager::returnTrue),
                        Rx.subscribe("interstitial_shown").map(AdManager::returnFalse))
                .subscribe(AdManager::setInterstitialLoaded, AdManager::rethrowInterstitialLoadedError);


        // Calculate delay for current project
        Observable<Activity> activityObservable = Rx.subscribe("activity_on_create", Activity.class).share();
        // Shared because it both completes the timer and ends the "show_interstitial" pipeline.
        Observable<Map<String, Object>> adDisabled = Rx.subscribe("ad_disabled").share();

        // Once timer completes, it emits no more ticks, so timerPassed keeps its last value.
        adDisabled.subscribe(AdManager::completeTimer, AdManager::rethrowAdDisabledError);

        // Only the first created activity supplies the delay. If the file or JSON fails to load,
        // the error is rethrown and DELAY stays at its default of 60.
        activityObservable
                .take(1)
                .concatMap(AdManager::getDelayFromAmProject)
                .subscribe(c -> {
                    DELAY = c;
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });


        // The flag is read when each event arrives, and take(1) keeps only the first event that
        // passes. Nothing in this class sets promoInterstitialAvailable back to false.
        Rx.subscribe("promo_video_available")
                .filter(i -> AdInstance.isCrossPromoInterstitialNeeded)
                .take(1)
                .subscribe(i -> promoInterstitialAvailable.onNext(true),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });


        Rx.subscribe("hard_promo_available")
                .filter(i -> AdInstance.isCrossPromoInterstitialNeeded)
                .take(1)
                .subscribe(i -> hardPromoAvailable.onNext(true),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });


        // Is time delay passed
        timer
                .skip(1)
                .map(t -> t >= DELAY)
                // Compared with timerPassed itself, which a shown interstitial also sets to false.
                .filter(passed -> !passed.equals(timerPassed.getValue()))
                .subscribe((b) -> timerPassed.onNext(b), AdManager::rethrowTimerPassedError);


        // Publish time when appear ads
        timer
                .skip(1)
                .subscribe(t -> Rx.publish("interstitial_after_time", AD_MANAGER, t),
                        AdManager::rethrowIntervalDelayError);


        // Closing either kind of interstitial starts a new countdown.
        Observable
                .merge(Rx.subscribe("interstitial_closed"), Rx.subscribe("promo_interstitial_closed"))
                .subscribe(x -> {
                    Rx.publish("restart_timer", AD_MANAGER);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Not shared, so each subscriber below subscribes to both upstream streams on its own.
        Observable<Map<String, Object>> shownInterstitials =
                Observable.merge(Rx.subscribe("interstitial_shown"),
                        Rx.subscribe("promo_interstitial_shown"))
                        .map(x->null);

        // The flag is cleared at once, before any tick, so a shown ad blocks readiness until the
        // delay passes again.
        shownInterstitials
                .subscribe(i -> timerPassed.onNext(false), AdManager::rethrowShownError);

        // switchMap drops any running count when a restart arrives. startWith(-1) plus the +1
        // gives ticks 0, 1, 2, and so on. With DELAY 60, tick 60 flips timerPassed to true. The
        // count stops when an interstitial is shown and waits for the next restart.
        Rx.subscribe("restart_timer").switchMap(x ->
                Observable.interval(1, TimeUnit.SECONDS)
                        .startWith(-1L)
                        .map(t -> t + 1)
                        .takeUntil(shownInterstitials))
                .subscribe(t -> timer.onNext(t), e -> {
                    throw new OnErrorNotImplementedException(e);
                });


        // Published only when the value flips. skip(1) drops the seed false.
        isCommercialReady
                .skip(1)
                .distinctUntilChanged()
                .subscribe(ready -> Rx.publish("commercial_interstitial_ready", AD_MANAGER, ready), e -> {
                    throw new OnErrorNotImplementedException(e);
                });


        // Is interstitial ready
        Observable
                .combineLatest(timerPassed,
                        interstitialLoaded.distinctUntilChanged(),
                        Observable.combineLatest(promoInterstitialAvailable,
                                hardPromoAvailable,
                                (interstitial, hard) -> interstitial || hard
                        ).distinctUntilChanged(),
                        (passed, commercial, promo) -> {
                            // Both flags are set as a side effect of the combiner, before the
                            // downstream skip and distinct checks.
                            isCommercialReady.onNext(passed && commercial);
                            // For example, timer passed, nothing loaded, promo available and
                            // isCrossPromoVideoNeeded set gives ready true. Without the timer
                            // passing, the result is always false.
                            isReady.onNext(passed && (
                                    commercial ||
                                            (promo && AdInstance.isCrossPromoVideoNeeded)));
                            // Alternating key and value pairs, published with
                            // "interstitial_ready". Because of the distinct step below, this
                            // happens only when isReady changes.
                            return new Object[]{
                                    "value", isReady.getValue(),
                                    "timer_passed", passed,
                                    "commercial", commercial,
                                    "promo", promo
                            };
                        })
                .skip(1)
                .distinctUntilChanged(x -> isReady.getValue())
                .subscribe(a -> Rx.publish("interstitial_ready", AD_MANAGER, a), AdManager::rethrowReadyError);


        // Requests are ignored after "ad_disabled", throttled to one per five seconds, and dropped
        // unless isReady is true. On the main thread, the concat tries the network, promo and hard
        // interstitials in that order, and take(1) publishes only the first one whose flag is
        // true.
        Rx.subscribe("show_interstitial")
                .takeUntil(adDisabled)
                .throttleFirst(5000, TimeUnit.MILLISECONDS)
                .map(i -> isReady.getValue())
                .filter(ready -> ready)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(x ->
                        Observable
                                .concat(Observable
                                                .just(interstitialLoaded.getValue())
                                                .filter(b -> b)
                                                .doOnNext(i -> Rx.publish("show_interstitial_network", AD_MANAGER)),
                                        Observable
                                                .just(promoInterstitialAvailable.getValue())
                                                .filter(available -> available)
                                                .doOnNext(i -> Rx.publish("show_promo_interstitial", AD_MANAGER)),
                                        Observable
                                                .just(hardPromoAvailable.getValue())
                                                .filter(available -> available)
                                                .doOnNext(i -> Rx.publish("show_hard_interstitial", AD_MANAGER)))
                .take(1))
                .subscribe(i -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    /**
     * Answers each "is_commercial_loaded" with the current loaded flag.
     */
    private static void publishCommercialLoaded(Map x) {
        Rx.publish("commercial_is_loaded", AD_MANAGER, interstitialLoaded.getValue());
    }

    /**
     * This handler and the other rethrow handlers turn stream errors into
     * OnErrorNotImplementedException, which is thrown from the subscriber.
     */
    private static void rethrowIsCommercialLoadedError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    private static Boolean returnTrue(Map v) {
        return true;
    }

    private static Boolean returnFalse(Map v) {
        return false;
    }

    /**
     * Set true by "interstitial_loaded" and false by "interstitial_shown". distinctUntilChanged in
     * the readiness pipeline ignores repeats.
     */
    private static void setInterstitialLoaded(Boolean l) {
        interstitialLoaded.onNext(l);
    }

    private static void rethrowInterstitialLoadedError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    /**
     * The value passed in is ignored; any "ad_disabled" event ends the timer.
     */
    private static void completeTimer(Map b) {
        timer.onCompleted();
    }

    private static void rethrowAdDisabledError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    private static void rethrowTimerPassedError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    private static void rethrowIntervalDelayError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    private static void rethrowShownError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }

    private static void rethrowReadyError(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }


    /**
     * Reads am_project.txt from assets on the io scheduler, parses it as JSON and emits
     * "interstitial_delay". If the key is missing, it emits DEFAULT_DELAY. Read or parse failures
     * reach the subscriber as errors.
     */
    static Observable<Long> getDelayFromAmProject(Activity context) {
        return Observable
                .fromCallable(() -> AssetsUtils.getAllFileData(context, "am_project.txt"))
                .concatMap(s -> Observable
                        .fromCallable(() -> new JSONObject(s)))
                .map(jo -> jo.optLong("interstitial_delay", DEFAULT_DELAY))
                .subscribeOn(Schedulers.io());
    }

}
