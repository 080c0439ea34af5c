/*
 * Stand-in for NewbieGuide (com.app.hubert.guide, JitPack only), which no registry serves:
 * the overlay of one page: the backdrop colour with a clear hole over each highlighted view and
 * each guide layout placed beside its hole.
 */
package com.app.hubert.guide.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.RelativeGuide;

public class GuideLayout extends FrameLayout {

    private final GuidePage page;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GuideLayout(Context context, GuidePage page) {
        super(context);
        this.page = page;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (GuidePage.HighLight highLight : page.getHighLights()) {
            if (highLight.relativeGuide != null && highLight.relativeGuide.layout != 0) {
                View guide = LayoutInflater.from(context).inflate(highLight.relativeGuide.layout, this, false);
                guide.setTag(highLight);
                addView(guide);
            }
        }
    }

    /** The highlighted view's bounds in this layout's coordinates. */
    private RectF boundsOf(View target) {
        int[] targetLoc = new int[2];
        int[] selfLoc = new int[2];
        target.getLocationInWindow(targetLoc);
        getLocationInWindow(selfLoc);
        float left = targetLoc[0] - selfLoc[0];
        float top = targetLoc[1] - selfLoc[1];
        return new RectF(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (!(tag instanceof GuidePage.HighLight)) continue;
            GuidePage.HighLight highLight = (GuidePage.HighLight) tag;
            RelativeGuide guide = highLight.relativeGuide;
            RectF rect = boundsOf(highLight.view);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left;
            int top;
            switch (guide.gravity) {
                case Gravity.TOP:
                    left = (int) rect.left;
                    top = (int) (rect.top - h - guide.padding);
                    break;
                case Gravity.LEFT:
                    left = (int) (rect.left - w - guide.padding);
                    top = (int) rect.top;
                    break;
                case Gravity.RIGHT:
                    left = (int) (rect.right + guide.padding);
                    top = (int) rect.top;
                    break;
                case Gravity.BOTTOM:
                default:
                    left = (int) rect.left;
                    top = (int) (rect.bottom + guide.padding);
                    break;
            }
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(page.getBackgroundColor());
        for (GuidePage.HighLight highLight : page.getHighLights()) {
            canvas.drawRect(boundsOf(highLight.view), clearPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
