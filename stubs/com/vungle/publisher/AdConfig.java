/*
 * Stand-in for the Vungle SDK, which can't be had here: the options of one playAd call.
 */
package com.vungle.publisher;

/**
 * Nothing reads these texts here; the Vungle SDK shows them in its cancel dialog.
 */
public class AdConfig {
    private String incentivizedCancelDialogTitle;
    private String incentivizedCancelDialogBodyText;
    private String incentivizedCancelDialogCloseButtonText;
    private String incentivizedCancelDialogKeepWatchingButtonText;

    public void setIncentivizedCancelDialogTitle(String title) {
        incentivizedCancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
        incentivizedCancelDialogBodyText = bodyText;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
        incentivizedCancelDialogCloseButtonText = closeButtonText;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
        incentivizedCancelDialogKeepWatchingButtonText = keepWatchingButtonText;
    }
}
