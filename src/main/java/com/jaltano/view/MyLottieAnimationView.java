/*
 * A LottieAnimationView that runs the parent's state saving but returns null, so the framework
 * stores no saved state for this view.
 */
package com.jaltano.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class MyLottieAnimationView extends LottieAnimationView {

    public MyLottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return null;
    }

}
