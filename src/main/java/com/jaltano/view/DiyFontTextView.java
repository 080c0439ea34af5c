/*
 * Text view with the same typeface rule as the edit text: medium font for a bold typeface or a
 * BOLD style, regular otherwise. The rule runs from the constructor and again each time
 * setTextStyle changes the stored style.
 */
package com.jaltano.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jaltano.text.FontHolder;
import com.jaltano.text.TextStyle;

public class DiyFontTextView extends androidx.appcompat.widget.AppCompatTextView {


    /**
     * Null until set, which leaves the bold choice to the current typeface alone.
     */
    private TextStyle textStyle = null;


    public DiyFontTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        updateTypeface();
    }



    public void updateTypeface() {

        if (isInEditMode()) {
            return;
        }

        // Any exception raised while choosing or applying the font is caught and dropped, so
        // updateTypeface never throws to its caller.
        try{
            if ((getTypeface() != null && getTypeface().isBold()) || textStyle == TextStyle.BOLD) {
                setTypeface(FontHolder.dinMedium);
            } else {
                setTypeface(FontHolder.dinRegular);
            }
            postInvalidate();
        }catch (Exception e){

        }


    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
        updateTypeface();
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

}
