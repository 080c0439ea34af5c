/*
 * Binds GuideActivity's views into its fields and routes clicks on the skip and start-trade
 * buttons to its onClick, then undoes both in unbind. The constructor keeps the two clickable
 * views so unbind can detach their listeners after the activity's fields are nulled.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.danielstudio.lib.ditto.DittoTextView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public class GuideActivity_ViewBinding implements Unbinder {
    private GuideActivity target;
    /**
     * Held only so unbind can remove the click listeners; the activity's own mSkip and mStartTrade
     * are nulled separately.
     */
    private View skipView;
    private View startTradeView;

    public GuideActivity_ViewBinding(final GuideActivity guideActivity, View view) {

        this.target = guideActivity;
        guideActivity.mGuideTitle = Utils.findRequiredViewAsType(view, R.id.guide_title, "field 'mGuideTitle'", TextView.class);
        guideActivity.mGuideContent = Utils.findRequiredViewAsType(view, R.id.guide_content, "field 'mGuideContent'", TextView.class);
        guideActivity.mViewPager = Utils.findRequiredViewAsType(view, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
        guideActivity.mDot1 = Utils.findRequiredView(view, R.id.dot1, "field 'mDot1'");
        guideActivity.mDot2 = Utils.findRequiredView(view, R.id.dot2, "field 'mDot2'");
        guideActivity.mDot3 = Utils.findRequiredView(view, R.id.dot3, "field 'mDot3'");
        guideActivity.mDot4 = Utils.findRequiredView(view, R.id.dot4, "field 'mDot4'");
        guideActivity.mDot5 = Utils.findRequiredView(view, R.id.dot5, "field 'mDot5'");
        // The message names both the field and the handler because this one lookup serves both;
        // castView then checks that the view is a TextView.
        View skipButton = Utils.findRequiredView(view, R.id.skip, "field 'mSkip' and method 'onClick'");
        guideActivity.mSkip = Utils.castView(skipButton, R.id.skip, "field 'mSkip'", TextView.class);
        this.skipView = skipButton;
        // The debouncing listener passes a click on to doClick and ignores further clicks until it
        // re-enables itself on a later main-thread pass, so a quick double tap on skip starts
        // MainActivity once.
        skipButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {

                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Both listeners call the same activity method, which tells the buttons apart by
                // view id.
                guideActivity.onClick(v);

                NBSActionInstrumentation.onClickEventExit();
            }
        });
        View startTradeButton = Utils.findRequiredView(view, R.id.start_trade, "field 'mStartTrade' and method 'onClick'");
        guideActivity.mStartTrade = Utils.castView(startTradeButton, R.id.start_trade, "field 'mStartTrade'", DittoTextView.class);
        this.startTradeView = startTradeButton;
        startTradeButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {

                NBSActionInstrumentation.onClickEventEnter(v, this);
                guideActivity.onClick(v);

                NBSActionInstrumentation.onClickEventExit();
            }
        });
        guideActivity.mGuideIma = Utils.findRequiredViewAsType(view, R.id.guide_ima, "field 'mGuideIma'", ImageView.class);
    }

    @Override
    public void unbind() {
        GuideActivity guideActivity = this.target;
        if (guideActivity != null) {
            this.target = null;
            guideActivity.mGuideTitle = null;
            guideActivity.mGuideContent = null;
            guideActivity.mViewPager = null;
            guideActivity.mDot1 = null;
            guideActivity.mDot2 = null;
            guideActivity.mDot3 = null;
            guideActivity.mDot4 = null;
            guideActivity.mDot5 = null;
            guideActivity.mSkip = null;
            guideActivity.mStartTrade = null;
            guideActivity.mGuideIma = null;
            // Removing the listeners drops their references to the activity, which the anonymous
            // classes captured as guideActivity.
            this.skipView.setOnClickListener(null);
            this.skipView = null;
            this.startTradeView.setOnClickListener(null);
            this.startTradeView = null;
            return;
        }
        // Reached on a second unbind, since the first call set target to null.
        throw new IllegalStateException("Bindings already cleared.");
    }
}
