/*
 * Stand-in for the MobFox SDK, which can't be had here: the callbacks of a banner.
 */
package com.mobfox.sdk.bannerads;

import android.view.View;

public interface BannerListener {
    void onBannerLoaded(View view);

    void onBannerError(View view, Exception e);

    void onBannerFinished();

    void onBannerClicked(View view);

    void onBannerClosed(View view);

    void onNoFill(View view);
}
