/*
 * A horizontal segmented control built from a list of texts. Each text becomes a TextView tab with
 * a divider View between neighbours, so tab i is child 2i. Colours, sizes, padding and corner
 * radius come from XML attributes read once in the constructor. Rebuilding clicks the chosen tab,
 * which runs selectTab to recolour every child and notify the listener; the selected tab gets a
 * filled background rounded on its outer side, and the dividers beside it take the selected
 * colour.
 */
package com.jaltano.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import one.big.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：分段的tab按钮
 */
public class SegmentTabLayout extends LinearLayoutCompat {

    /**
     * While the view is disabled, this one colour replaces every border, divider, text and fill
     * colour.
     */
    private static final int disabledColor = Color.parseColor("#343D47");

    public interface OnTabSelectedListener {

        void onTabSelected(int position);

    }

    private List<String> tabTexts = new ArrayList<>();
    private float textSize;
    private int textStyle;
    private int tabPadding;
    private int selectedBgColor;
    private int normalBgColor;
    private int selectedTextColor;
    private int normalTextColor;
    private int dividerWidth;
    private float cornerRadius;
    private OnTabSelectedListener tabSelectedListener;
    /**
     * -1 means no tab is selected; selectTab ignores a request for the index it already holds, so
     * resetting to -1 forces a reselect.
     */
    private int currentTab = -1;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentTabLayout);
        // The default is 14sp converted to pixels, plus 0.5 for rounding.
        textSize = typedArray.getDimension(R.styleable.SegmentTabLayout_stl_a_text_size, 14 * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
        tabPadding = typedArray.getDimensionPixelSize(R.styleable.SegmentTabLayout_stl_g_tab_padding, 0);
        textStyle = typedArray.getInt(R.styleable.SegmentTabLayout_stl_b_text_style, Typeface.NORMAL);
        selectedBgColor = typedArray.getColor(R.styleable.SegmentTabLayout_stl_e_selected_bg_color, Color.WHITE);
        normalBgColor = typedArray.getColor(R.styleable.SegmentTabLayout_stl_j_normal_bg_color, Color.GRAY);
        // Unset text colours fall back: selected text to the selected background, normal text to
        // the normal border and divider colour.
        selectedTextColor = typedArray.getColor(R.styleable.SegmentTabLayout_stl_h_selected_text_color, selectedBgColor);
        normalTextColor = typedArray.getColor(R.styleable.SegmentTabLayout_stl_i_normal_text_color, normalBgColor);
        dividerWidth = typedArray.getDimensionPixelSize(R.styleable.SegmentTabLayout_stl_f_divider_width, 0);
        cornerRadius = typedArray.getDimension(R.styleable.SegmentTabLayout_stl_d_corner_radius, 0);
        typedArray.recycle();
        updateBackground();
    }

    /**
     * Redraws the border, then rebuilds the tabs in the new state. A copy is passed because
     * setTabTextsAndSelect clears its own list before copying from the argument. currentTab is
     * cleared so the rebuild's click is not skipped, and the listener hears the same tab again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateBackground();
        final int tab = currentTab;
        currentTab = -1;
        setTabTextsAndSelect(new ArrayList<>(tabTexts), tab);
    }

    public void setTabTextResId(List<Integer> tabTextResId) {
        setTabTextsFromRes(tabTextResId, 0);
    }

    /**
     * A null list leaves no tabs; otherwise each id is resolved to a string before building.
     */
    public void setTabTextsFromRes(List<Integer> tabTextResId, int selectedIndex) {
        tabTexts.clear();
        if (tabTextResId != null) {
            for (Integer textResId : tabTextResId) {
                tabTexts.add(getContext().getString(textResId));
            }
        }
        buildTabs(selectedIndex);
    }

    public void setTabText(List<String> tabTexts) {
        setTabTextsAndSelect(tabTexts, 0);
    }

    public void setTabTextsAndSelect(List<String> tabTexts, int selectedIndex) {
        this.tabTexts.clear();
        if (tabTexts != null) {
            this.tabTexts.addAll(tabTexts);
        }
        buildTabs(selectedIndex);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener tabSelectedListener) {
        this.tabSelectedListener = tabSelectedListener;
    }

    public void setCurrentTab(int index) {
        selectTab(index);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Outlines the whole control with a stroke as thick as the dividers, with no fill.
     */
    private void updateBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setStroke(dividerWidth, isEnabled() ? normalBgColor : disabledColor);
        bg.setCornerRadius(cornerRadius);
        setBackground(bg);
    }

    /**
     * With no texts nothing is clicked, so currentTab keeps its previous value.
     */
    private void buildTabs(int selectedIndex) {
        removeAllViews();
        final int count = tabTexts.size();
        for (int i = 0; i < count; i++) {
            addView(createTabView(i, tabTexts.get(i)));
            if ((i + 1) < count) {
                View view = new View(getContext());
                view.setLayoutParams(new LinearLayoutCompat.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setBackgroundColor(isEnabled() ? normalBgColor : disabledColor);
                addView(view);
            }
        }
        if (getChildCount() > 0) {
            // Falls back to the first tab when selectedIndex is not below the tab count.
            View tabView = getChildAt(count > selectedIndex ? selectedIndex * 2 : 0);
            tabView.callOnClick();
        }
    }

    private void selectTab(int index) {
        if (currentTab == index) {
            return;
        }
        currentTab = index;
        for (int i = 0, length = getChildCount(); i < length; i++) {
            // Every child is reset to normal colours, then the selected tab and the dividers
            // beside it are painted. With three tabs the children are t0, d, t1, d, t2; selecting
            // 1 paints child 2 plus children 1 and 3.
            updateTabColors(i, isEnabled() ? normalBgColor : disabledColor, isEnabled() ? normalTextColor : disabledColor);
        }
        final int childIndex = index * 2;
        updateTabColors(childIndex, isEnabled() ? selectedBgColor : disabledColor, isEnabled() ? selectedTextColor : disabledColor);
        if (childIndex - 1 >= 0) {
            updateTabColors(childIndex - 1, isEnabled() ? selectedBgColor : disabledColor, isEnabled() ? selectedTextColor : disabledColor);
        }
        if (childIndex + 1 < getChildCount()) {
            updateTabColors(childIndex + 1, isEnabled() ? selectedBgColor : disabledColor, isEnabled() ? selectedTextColor : disabledColor);
        }
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(index);
        }
    }

    private void updateTabColors(int index, int bg, int textColor) {
        View view = getChildAt(index);
        // Only the tab at child index currentTab * 2 gets a coloured background; other tabs get an
        // empty GradientDrawable, so bg is unused for them, while dividers take bg as a solid
        // colour.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTextColor(textColor);
            if (index == (currentTab * 2)) {
                textView.setBackground(createTabBackground(index, bg));
            } else {
                textView.setBackground(new GradientDrawable());
            }
        } else {
            view.setBackgroundColor(bg);
        }
    }

    private TextView createTabView(int index, String text) {
        final TextView textView = new AppCompatTextView(getContext());
        textView.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setPadding(tabPadding, 0, tabPadding, 0);
        // Tabs follow the parent's enabled state, so disabled tabs ignore taps, but the
        // callOnClick in buildTabs still calls their listener.
        textView.setEnabled(isEnabled());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        // textSize is already in pixels, so it is applied as px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(null, textStyle);
        textView.setOnClickListener(view -> onTabClicked(index, view));
        return textView;
    }

    private void onTabClicked(int index, View view) {
        selectTab(index);
    }

    /**
     * Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left. A lone child
     * rounds all corners, child 0 rounds its left side, the last child its right side, and middle
     * tabs stay square.
     */
    private Drawable createTabBackground(int index, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (getChildCount() <= 1) {
            drawable.setCornerRadius(cornerRadius);
        } else if (index == 0) {
            drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        } else if (index == getChildCount() - 1) {
            drawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
        }
        return drawable;
    }
}
