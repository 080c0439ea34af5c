/*
 * Stand-in for SingleDateAndTimePicker (com.github.florent37), which no registry serves:
 * three wheels (day, hour, minute) built from platform NumberPickers; getDate() gives the
 * chosen moment, setDefaultDate() sets it, setSelectorColor() tints the selection band.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    /** How many days before and after the default date the day wheel offers. */
    private static final int DAYS_RANGE = 365;

    private final NumberPicker daysPicker;
    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private final Paint selectorPaint = new Paint();
    private Calendar baseDay;
    private boolean hasSelectorColor;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        daysPicker = new NumberPicker(context);
        hoursPicker = new NumberPicker(context);
        minutesPicker = new NumberPicker(context);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.US, "%02d", value);
            }
        };
        hoursPicker.setFormatter(twoDigits);
        minutesPicker.setFormatter(twoDigits);
        LayoutParams wide = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f);
        LayoutParams narrow = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(daysPicker, wide);
        addView(hoursPicker, narrow);
        addView(minutesPicker, new LayoutParams(narrow));
        setDefaultDate(new Date());
    }

    /** Moves the wheels to this date (the day wheel is centred on it). */
    public void setDefaultDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        baseDay = (Calendar) cal.clone();
        baseDay.set(Calendar.HOUR_OF_DAY, 0);
        baseDay.set(Calendar.MINUTE, 0);
        baseDay.set(Calendar.SECOND, 0);
        baseDay.set(Calendar.MILLISECOND, 0);
        baseDay.add(Calendar.DAY_OF_YEAR, -DAYS_RANGE);

        String[] labels = new String[DAYS_RANGE * 2 + 1];
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) baseDay.clone();
        for (int i = 0; i < labels.length; i++) {
            labels[i] = format.format(day.getTime());
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        daysPicker.setDisplayedValues(null);
        daysPicker.setMinValue(0);
        daysPicker.setMaxValue(labels.length - 1);
        daysPicker.setDisplayedValues(labels);
        daysPicker.setValue(DAYS_RANGE);
        hoursPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(cal.get(Calendar.MINUTE));
    }

    /** The chosen day, hour and minute. */
    public Date getDate() {
        Calendar cal = (Calendar) baseDay.clone();
        cal.add(Calendar.DAY_OF_YEAR, daysPicker.getValue());
        cal.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
        cal.set(Calendar.MINUTE, minutesPicker.getValue());
        return cal.getTime();
    }

    /** Colour of the band behind the selected row. */
    public void setSelectorColor(int selectorColor) {
        selectorPaint.setColor(selectorColor);
        hasSelectorColor = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasSelectorColor) {
            float band = getHeight() / 5f;
            float top = (getHeight() - band) / 2f;
            canvas.drawRect(0, top, getWidth(), top + band, selectorPaint);
        }
        super.onDraw(canvas);
    }
}
