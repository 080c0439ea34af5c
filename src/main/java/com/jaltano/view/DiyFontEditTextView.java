/*
 * Edit text that swaps its typeface between FontHolder's two fonts, medium when the current
 * typeface is bold or the stored style is BOLD and regular otherwise. It routes plain string
 * setText through a helper that keeps the cursor.
 */
package com.jaltano.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltano.text.FontHolder;
import com.jaltano.text.TextStyle;
import com.jaltano.util.CommonExtKt;

public class DiyFontEditTextView extends androidx.appcompat.widget.AppCompatEditText {


    /**
     * Null until setTextStyle is called, and null counts as not bold, so only the current typeface
     * decides.
     */
    private TextStyle textStyle = null;


    public DiyFontEditTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        updateTypeface();
    }



    public void updateTypeface() {

        // In edit mode it returns at once, so layout previews keep their default typeface.
        if (isInEditMode()) {
            return;
        }

        if ((getTypeface() != null && getTypeface().isBold()) || textStyle == TextStyle.BOLD) {
            setTypeface(FontHolder.dinMedium);
        } else {
            setTypeface(FontHolder.dinRegular);
        }
        postInvalidate();

    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        updateTypeface();
    }


    public void setText(String text) {
        CommonExtKt.setTextKeepCursor(this, text);
    }

}
