/*
 * Stand-in for the Vungle SDK, which can't be had here: the callback of VunglePub.init.
 */
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable throwable);
}
