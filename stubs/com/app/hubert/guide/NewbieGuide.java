/*
 * Stand-in for NewbieGuide (com.app.hubert.guide, JitPack only), which no registry serves:
 * shows guide pages over an activity, one after another; a label shown once is not shown again
 * unless alwaysShow(true).
 */
package com.app.hubert.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.core.GuideLayout;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public final class NewbieGuide {

    static final String PREFS = "NewbieGuide";

    private NewbieGuide() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static void resetLabel(Context context, String label) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(label).apply();
    }

    public static final class Builder {
        private final Activity activity;
        private String label;
        private boolean alwaysShow;
        private final List<GuidePage> pages = new ArrayList<>();

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder alwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public Builder addGuidePage(GuidePage page) {
            pages.add(page);
            return this;
        }

        /** Shows the first page; a tap moves to the next; after the last page the guide is removed. */
        public Controller show() {
            Controller controller = new Controller(activity, label, pages);
            SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (label == null || label.isEmpty()) {
                throw new IllegalArgumentException("the param 'label' is missing, please call setLabel()");
            }
            if (!alwaysShow && sp.getBoolean(label, false)) {
                return controller;
            }
            controller.start();
            sp.edit().putBoolean(label, true).apply();
            return controller;
        }
    }

    public static final class Controller {
        private final Activity activity;
        private final String label;
        private final List<GuidePage> pages;
        private int current = -1;
        private GuideLayout layout;

        Controller(Activity activity, String label, List<GuidePage> pages) {
            this.activity = activity;
            this.label = label;
            this.pages = pages;
        }

        void start() {
            showPage(0);
        }

        public void showPage(int index) {
            remove();
            if (index < 0 || index >= pages.size()) {
                current = -1;
                return;
            }
            current = index;
            final FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            layout = new GuideLayout(activity, pages.get(index));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pages.get(current).isEverywhereCancelable()) {
                        showPage(current + 1);
                    }
                }
            });
            decor.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        public void showPreviewPage() {
            showPage(current - 1);
        }

        public void remove() {
            if (layout != null && layout.getParent() instanceof ViewGroup) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            layout = null;
        }

        public boolean isShowing() {
            return layout != null;
        }

        public String getLabel() {
            return label;
        }
    }
}
