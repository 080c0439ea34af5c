package com.wk.chart.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.wk.chart.config.Typefaces;

/**
 * A time-frame button of the chart's control panel, drawn in the chart's regular typeface once one
 * is set.
 */
public class FontRadioButton extends AppCompatRadioButton {

    public FontRadioButton(Context context) {
        this(context, null);
    }

    public FontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Typefaces.regularTypeface != null) {
            setTypeface(Typefaces.regularTypeface);
        }
    }
}
