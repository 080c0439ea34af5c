// Stand-in for hjq ToastUtils 9.x (com.hjq.toast), which no registry serves (JitPack only): the
// toast style interface; a style builds the toast's view and says where it is placed.
package com.hjq.toast.config;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public interface IToastStyle<V extends View> {

    V createView(Context context);

    default int getGravity() {
        return Gravity.CENTER;
    }

    default int getXOffset() {
        return 0;
    }

    default int getYOffset() {
        return 0;
    }

    default float getHorizontalMargin() {
        return 0f;
    }

    default float getVerticalMargin() {
        return 0f;
    }
}
