/*
 * Tracks whether a rewarded ad can be shown from three sources (a network ad and two cross-promo
 * sources), answers "show_rewarded" requests by naming the first ready source, and asks for
 * reloads after a close or failure. All state lives in static fields, so one set of subscriptions
 * serves the whole process. Streams are obtained from Rx by event name, and outgoing events are
 * handed to Rx.publish. The constructor wires every subscription, so getInstance must run before
 * any events matter. start() then requests the first network load.
 */
package com.ad.wrapper;

import com.ssd.utils.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class RewardedVideo {
    /**
     * Passed with the events that the cross-promo handlers re-emit, so they can be told apart from
     * network events.
     */
    private static final String SENDER = "inner";
    private static AdInstance adInstance;
    private static Observable<Map<String, Object>> rewardedPromoClosed;
    private static Observable<Map<String, Object>> rewardedPromoShown;
    private static Observable<Map<String, Object>> rewardedLoaded = Rx.subscribe("rewarded_loaded");
    private static Observable<Void> rewardedRequested = Rx.subscribeVoid("rewarded_requested");
    private static Observable<Map<String, Object>> rewardedClosed = Rx.subscribe("rewarded_closed");
    private static Observable<Map<String, Object>> rewardedShown = Rx.subscribe("rewarded_shown");
    private static Observable<Map<String, Object>> rewardedFailed = Rx.subscribe("rewarded_failed");
    private static Observable<Map<String, Object>> rewardedRewarded = Rx.subscribe("rewarded_rewarded");
    /**
     * True between a "rewarded_loaded" event and the next "rewarded_shown"; it starts false, so
     * nothing is shown before the first load.
     */
    private static BehaviorSubject<Boolean> isReady = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> promoVideoAvailable = BehaviorSubject.create(false);
    private static BehaviorSubject<Boolean> hardPromoAvailable = BehaviorSubject.create(false);
    /**
     * Decides, at construction time, whether the cross-promo sources are wired at all.
     */
    private static BehaviorSubject<Boolean> rewardedCrosspromo = BehaviorSubject.create(false);
    private static final String TAG = "SSDLOG-Wrapper-rv";
    static {
        // Only the first app_json is read. When it has a crosspromo_parameters object, its
        // rewarded flag (false if absent, as optBoolean returns) is pushed into
        // rewardedCrosspromo.
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .map(appJson -> appJson.optJSONObject("crosspromo_parameters"))
                .filter(crossParam -> crossParam != null)
                .map(crossParam -> crossParam.optBoolean("rewarded"))
                .filter(rewarded -> rewarded != null)
                .subscribe(rewarded -> rewardedCrosspromo.onNext(rewarded),
                        e -> {
                            // Stream errors here and below are rethrown rather than ignored.
                            throw new OnErrorNotImplementedException(e);
                        });
    }
    private static volatile RewardedVideo instance = null;

    /**
     * The AdInstance is stored only when the instance is first built; later arguments are ignored
     * once it exists.
     */
    public static RewardedVideo getInstance(AdInstance adInstanceMy) {
        if(instance==null) {
            synchronized (Banner.class) {
                try {
                    instance = new RewardedVideo(adInstanceMy);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    private RewardedVideo(AdInstance adInstanceMy) {
        adInstance = adInstanceMy;
        Logger.d(TAG, "Rewarded  initialization");
        // take(1) on a BehaviorSubject receives the current value at once, so the wiring below
        // depends on this value, not on any later app_json update.
        rewardedCrosspromo.onNext(AdInstance.isCrossPromoRewardedNeeded);
        // Cross-promo rewarded sources are wired up only when cross-promo is enabled
        rewardedCrosspromo.take(1).filter(f -> f)
                .subscribe(i ->
                        {
                            // The first availability event latches the flag to true; nothing here
                            // sets it back to false.
                            Rx.subscribe("promo_video_available")
                                    .take(1)
                                    .subscribe(x -> promoVideoAvailable.onNext(true),
                                            e -> {
                                                throw new OnErrorNotImplementedException(e);
                                            });
                            Rx.subscribe("hard_promo_available")
                                    .take(1)
                                    .subscribe(x -> hardPromoAvailable.onNext(true),
                                            e -> {
                                                throw new OnErrorNotImplementedException(e);
                                            });
                            rewardedPromoClosed = Rx.subscribe("promo_rewarded_closed");
                            rewardedPromoShown = Rx.subscribe("promo_rewarded_shown");
                            // A cross-promo shown is re-emitted as "rewarded_shown", so the shown
                            // handler further down also sees it.
                            rewardedPromoShown.subscribe(x -> {
                                        Logger.d(TAG, "" + x);
                                        Rx.publish("rewarded_shown", SENDER);
                                    },
                                    e -> {
                                        throw new OnErrorNotImplementedException(e);
                                    });
                            rewardedPromoClosed.subscribe(x -> {
                                        Logger.d(TAG, "" + x);
                                        // A cross-promo close is treated as a completed view: a
                                        // reward event with value 3, then a close, then ready
                                        // true.
                                        Rx.publish("rewarded_rewarded", SENDER, 3);
                                        Rx.publish("rewarded_closed", SENDER);
                                        Rx.publish("rewarded_ready", TAG, true);
                                    },
                                    e -> {
                                        throw new OnErrorNotImplementedException(e);
                                    });
                        },
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        // throttleFirst drops requests that come within 5 seconds of one that passed, so taps at
        // 0s, 2s and 6s give two requests (0s and 6s). share() lets both filters below use one
        // upstream, so each request is judged once.
        Observable<Boolean> showObservable = Rx.subscribe("show_rewarded")
                .throttleFirst(5000, TimeUnit.MILLISECONDS)
                .map(i -> isReady.getValue() || promoVideoAvailable.getValue() || hardPromoAvailable.getValue()).share();
        showObservable.filter(b -> !b)
                .subscribe(i -> Logger.w(TAG, "is not ready"),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        // Show the first available source: network, then promo video, then hard promo
        showObservable.filter(b -> b)
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(x -> Observable.concat(
                        Observable.just(isReady.getValue())
                                .filter(b -> b)
                                .doOnNext(i -> Rx.publish("show_rewarded_network", TAG)),
                        Observable.just(promoVideoAvailable.getValue())
                                .filter(available -> available)
                                .doOnNext(i -> Rx.publish("show_promo_rewarded", TAG)),
                        Observable.just(hardPromoAvailable.getValue())
                                .filter(available -> available)
                                .doOnNext(i -> Rx.publish("show_hard_rewarded", TAG))
                ).take(1).doOnError(e->Logger.w("RX", "no reward"))
                        .onErrorResumeNext(Observable.empty())
                )
                .toCompletable()
                .subscribe(() -> {
                        },
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        Observable.merge(
                rewardedShown,
                rewardedClosed,
                rewardedFailed,
                rewardedRewarded,
                rewardedLoaded)
                .subscribe(i -> {
                        },
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        // Showing uses up the loaded network ad, so readiness drops to false and that value is
        // reported.
        rewardedShown.subscribe(x -> {
                    isReady.onNext(false);
                    Rx.publish("rewarded_ready", TAG,isReady.getValue());
                },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        // Either promo flag turning true reports ready; the initial false values of the subjects
        // are filtered out.
        Observable.merge(promoVideoAvailable,hardPromoAvailable)
                .filter(available -> available)
                .subscribe(i -> Rx.publish("rewarded_ready", TAG,true),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
        // Besides marking the network ad ready, "rewarded_loaded" also ends the failure retry
        // below. Each new failure restarts its 15-second timer through switchMap: first retry 15s
        // after the failure, then every 15s until a load succeeds.
        rewardedLoaded.subscribe(i -> {
                    isReady.onNext(true);
                    Rx.publish("rewarded_ready", TAG, true);
                },
                e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        // Reload after close; after a failure retry every 15 seconds until loaded
        Observable.merge(rewardedClosed,
                rewardedFailed.switchMap(v -> Observable.interval(15, TimeUnit.SECONDS).takeUntil(rewardedLoaded)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(i -> Rx.publish("load_rewarded_network", TAG, adInstanceMy.currentActivity),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    /**
     * Relies on the AdInstance stored by the constructor, so getInstance must have been called
     * first.
     */
    public void start() {
        Rx.publish("load_rewarded_network", TAG, adInstance.currentActivity);
    }


}
