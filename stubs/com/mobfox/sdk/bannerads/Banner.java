/*
 * Stand-in for the MobFox SDK's banner, which can't be had here: a view of one solid colour that
 * fetches nothing. load() fills a banner that has an inventory hash and reports no fill for one
 * without, on the main thread once a fetch's time has passed, as the SDK does.
 */
package com.mobfox.sdk.bannerads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {
    static final long LOAD_MS = 200;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private String inventoryHash;
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(240, 200, 40));
    }

    public void setInventoryHash(String inventoryHash) {
        this.inventoryHash = inventoryHash;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void load() {
        mainThread.postDelayed(() -> {
            if (inventoryHash == null || inventoryHash.isEmpty()) {
                listener.onNoFill(this);
            } else {
                listener.onBannerLoaded(this);
            }
        }, LOAD_MS);
    }
}
