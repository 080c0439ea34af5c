package com.wk.chart.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.wk.chart.config.Typefaces;

/**
 * A check box of the chart's control panel, drawn in the chart's regular typeface once one is set.
 */
public class FontCheckBox extends AppCompatCheckBox {

    public FontCheckBox(Context context) {
        this(context, null);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Typefaces.regularTypeface != null) {
            setTypeface(Typefaces.regularTypeface);
        }
    }
}
