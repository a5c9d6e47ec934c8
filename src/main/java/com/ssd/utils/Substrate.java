package com.ssd.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Locale;

/**
 * Holds the banner and its cross, each aligned to an edge or the centre on both axes.
 */
public class Substrate extends RelativeLayout {
    public enum HPosition {
        LEFT, CENTER, RIGHT;

        public static HPosition detectPosition(String position) {
            return detect(values(), position, CENTER);
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    public enum VPosition {
        TOP, CENTER, BOTTOM;

        public static VPosition detectPosition(String position) {
            return detect(values(), position, BOTTOM);
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * The constant of that name in any case, or the fallback for an empty or unknown one.
     */
    private static <E extends Enum<E>> E detect(E[] values, String position, E fallback) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(position)) {
                return value;
            }
        }
        return fallback;
    }

    public Substrate(Context context) {
        super(context);
    }

    /**
     * Keeps the size that the view's layout params give.
     */
    public void addView(View view, HPosition hPosition, VPosition vPosition) {
        ViewGroup.LayoutParams size = view.getLayoutParams();
        LayoutParams params = size == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(size.width, size.height);
        params.addRule(hPosition == HPosition.LEFT ? ALIGN_PARENT_LEFT : hPosition == HPosition.RIGHT ? ALIGN_PARENT_RIGHT : CENTER_HORIZONTAL);
        params.addRule(vPosition == VPosition.TOP ? ALIGN_PARENT_TOP : vPosition == VPosition.BOTTOM ? ALIGN_PARENT_BOTTOM : CENTER_VERTICAL);
        addView(view, params);
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }
}
