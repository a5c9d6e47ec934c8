package com.ad.wrapper;

import android.app.Activity;

import com.ad.wrapper.analytic.Analytic;
import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Scheduler;
import rx.exceptions.OnErrorNotImplementedException;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/**
 * Holds the bus and sets the wrapper up; each ad network and service module extends it.
 */
public class Wrapper {
    private static final String TAG = "Wrapper";
    public static final SerializedSubject<Map<String, Object>, Map<String, Object>> events =
            new SerializedSubject<>(PublishSubject.<Map<String, Object>>create());
    private static boolean created = false;

    /**
     * Sets the wrapper up once for the process: a re-created activity does not run it again.
     */
    @SafeVarargs
    public static synchronized void create(Activity activity, String appJson, Class<? extends Wrapper>... modules) {
        if (created) {
            return;
        }
        created = true;
        JSONObject app;
        try {
            app = new JSONObject(appJson);
            for (Class<? extends Wrapper> module : modules) {
                Class.forName(module.getName(), true, module.getClassLoader());
            }
        } catch (JSONException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }

        JSONObject crossPromo = app.optJSONObject("crosspromo_parameters");
        if (crossPromo != null) {
            AdInstance.isCrossPromoInterstitialNeeded = crossPromo.optBoolean("interstitial");
            AdInstance.isCrossPromoVideoNeeded = crossPromo.optBoolean("video");
            AdInstance.isCrossPromoRewardedNeeded = crossPromo.optBoolean("rewarded");
        }

        AdManager.init();
        Banner.init();
        Analytic.init();

        RewardedVideo rewardedVideo = RewardedVideo.getInstance(AdInstance.getInstance(activity));
        Rx.subscribe(Rx.REWARDED_INIT).subscribe(i -> rewardedVideo.start(), Wrapper::rethrow);

        // Vungle loads an interstitial only when asked, and nothing else asks.
        Observable.merge(Rx.subscribe(Rx.INTERSTITIAL_INIT), Rx.subscribe(Rx.INTERSTITIAL_CLOSED))
                .subscribe(i -> Rx.publish(Rx.LOAD_INTERSTITIAL_NETWORK, TAG), Wrapper::rethrow);
        Observable.merge(Rx.subscribe(Rx.FLEX_INIT), Rx.subscribe(Rx.FLEX_CLOSE))
                .subscribe(i -> Rx.publish(Rx.LOAD_FLEX_NETWORK, TAG), Wrapper::rethrow);
        Rx.subscribe(Rx.SHOW_FLEX).subscribe(i -> Rx.publish(Rx.SHOW_FLEX_NETWORK, TAG), Wrapper::rethrow);
        Rx.subscribe(Rx.CLOSE_FLEX).subscribe(i -> Rx.publish(Rx.CLOSE_FLEX_NETWORK, TAG), Wrapper::rethrow);

        awaitSubscriptions();
        Rx.publish(Rx.APP_JSON, TAG, app);
        try {
            Rx.publish(Rx.AD_SDK_CONFIG_JSON, TAG, new JSONObject(AssetsUtils.getAllFileData(activity, "ad_sdk_config.txt")));
        } catch (IOException | JSONException e) {
            Logger.i(TAG, "no ad_sdk_config.txt: " + e.getMessage());
        }
        Rx.publish(Rx.AD_ENABLED, TAG);
    }

    /**
     * Rx.subscribe attaches each subscription on a computation thread: an event published before
     * that would pass it by. Each computation thread runs its tasks in order, so once a task given
     * to every one of them has run, every subscription made before is attached.
     */
    private static void awaitSubscriptions() {
        int threads = Runtime.getRuntime().availableProcessors();
        CountDownLatch attached = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            Scheduler.Worker worker = Schedulers.computation().createWorker();
            worker.schedule(() -> {
                attached.countDown();
                worker.unsubscribe();
            });
        }
        try {
            attached.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void rethrow(Throwable e) {
        throw new OnErrorNotImplementedException(e);
    }
}
