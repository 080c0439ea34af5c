/*
 * Stand-in for NewbieGuide (com.app.hubert.guide, JitPack only), which no registry serves:
 * one page of a guide: the views to highlight, their guide layouts and the backdrop colour.
 */
package com.app.hubert.guide.model;

import android.view.View;

import androidx.annotation.ColorInt;

import java.util.ArrayList;
import java.util.List;

public class GuidePage {

    public static final class HighLight {
        public final View view;
        public final RelativeGuide relativeGuide;

        HighLight(View view, RelativeGuide relativeGuide) {
            this.view = view;
            this.relativeGuide = relativeGuide;
        }
    }

    private final List<HighLight> highLights = new ArrayList<>();
    private int backgroundColor = 0xb2000000;
    private boolean everywhereCancelable = true;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view) {
        return addHighLight(view, null);
    }

    public GuidePage addHighLight(View view, RelativeGuide relativeGuide) {
        if (view != null) {
            highLights.add(new HighLight(view, relativeGuide));
        }
        return this;
    }

    public GuidePage setBackgroundColor(@ColorInt int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public GuidePage setEverywhereCancelable(boolean cancelable) {
        this.everywhereCancelable = cancelable;
        return this;
    }

    public List<HighLight> getHighLights() {
        return highLights;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }
}
