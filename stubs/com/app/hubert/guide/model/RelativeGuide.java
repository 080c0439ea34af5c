/*
 * Stand-in for NewbieGuide (com.app.hubert.guide, JitPack only), which no registry serves:
 * a guide layout placed beside a highlighted view (Gravity.TOP / BOTTOM / LEFT / RIGHT).
 */
package com.app.hubert.guide.model;

import androidx.annotation.LayoutRes;

public class RelativeGuide {
    @LayoutRes
    public final int layout;
    public final int gravity;
    public final int padding;

    public RelativeGuide(@LayoutRes int layout, int gravity) {
        this(layout, gravity, 0);
    }

    public RelativeGuide(@LayoutRes int layout, int gravity, int padding) {
        this.layout = layout;
        this.gravity = gravity;
        this.padding = padding;
    }
}
