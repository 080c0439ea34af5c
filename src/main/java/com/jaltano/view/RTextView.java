package com.jaltano.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView with an icon beside its text (at the left, at its own size). The share buttons and the
 * concept ranking tabs use it.
 */
public class RTextView extends AppCompatTextView {

    private Drawable icon;

    public RTextView(Context context) {
        super(context);
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the icon at the left of the text; null removes it. */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        Drawable[] current = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(icon, current[1], current[2], current[3]);
    }

    public Drawable getIcon() {
        return icon;
    }
}
