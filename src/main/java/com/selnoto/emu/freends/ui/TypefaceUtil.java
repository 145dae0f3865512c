/*
 * Provides one shared typeface and applies it to every text view under a view tree.
 */
package com.selnoto.emu.freends.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceUtil {

    private static Typeface cachedTypeface;

    /**
     * The first call caches Typeface.SANS_SERIF; every later call returns that same object.
     */
    public static Typeface getTypeface(Context context) {
        if (cachedTypeface != null) {
            return cachedTypeface;
        } else {
            cachedTypeface = Typeface.SANS_SERIF;
            return cachedTypeface;
        }
    }

    public static void applyTypeface(Typeface font, ViewGroup v) {
        if (v == null || font == null) return;
        // Walks the tree depth first; each leaf that is not a TextView throws ClassCastException,
        // which is swallowed so the walk continues.
        for (int i = 0; i < v.getChildCount(); i++) {
            final View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyTypeface(font, (ViewGroup) child);
            } else {
                try {
                    ((TextView) child).setTypeface(font);
                } catch (Exception e) {
                }
            }
        }
    }
}
