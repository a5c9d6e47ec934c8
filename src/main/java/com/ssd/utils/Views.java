package com.ssd.utils;

import android.view.View;
import android.view.ViewGroup;

public final class Views {
    /**
     * Detaches the view from its parent; nothing for null or for a view with no parent.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
