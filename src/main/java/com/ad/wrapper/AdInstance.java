/*
 * Reads am_project.txt from the assets once, into a process-wide singleton whose currentActivity
 * is reset on each getInstance call. Missing or malformed settings are logged and leave an empty
 * object, so each accessor then returns its fallback. The static cross-promo flags are set by
 * Wrapper.create from the app JSON.
 */
package com.ad.wrapper;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project's settings from assets/am_project.txt, and the activity that is current.
 */
public class AdInstance {
    private static final String TAG = "AdInstance";
    private static AdInstance instance;

    public static boolean isCrossPromoInterstitialNeeded = false;
    public static boolean isCrossPromoVideoNeeded = false;
    public static boolean isCrossPromoRewardedNeeded = false;

    public Activity currentActivity;
    private final JSONObject amProject;

    private AdInstance(Activity activity) {
        JSONObject settings = new JSONObject();
        try {
            settings = new JSONObject(AssetsUtils.getAllFileData(activity, "am_project.txt"));
        } catch (IOException | JSONException e) {
            Logger.w(TAG, "am_project.txt: " + e.getMessage());
        }
        amProject = settings;
    }

    /**
     * The first call reads the settings through that activity's assets; later calls only replace
     * currentActivity, so the settings are never reloaded.
     */
    public static synchronized AdInstance getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdInstance(activity);
        }
        instance.currentActivity = activity;
        return instance;
    }

    public boolean enableCross() {
        // Cross promotion stays on unless the settings set enable_cross to false.
        return amProject.optBoolean("enable_cross", true);
    }

    public String horizontalBannerPosition() {
        return bannerPosition("x", "center");
    }

    public String verticalBannerPosition() {
        return bannerPosition("y", "bottom");
    }

    private String bannerPosition(String axis, String fallback) {
        JSONObject position = amProject.optJSONObject("banner_position");
        // A missing banner_position object and a missing axis key both give the fallback; for
        // example {"x":"left"} gives left for x and bottom for y.
        return position == null ? fallback : position.optString(axis, fallback);
    }
}
