/*
 * Text view that draws up to four custom drawables (left, top, right, bottom) around centered
 * text, each sized in pixels from XML attributes or setDrawable, with an optional shared tint.
 * onDraw first shifts the canvas so the text and its drawables are centered as a group, then lets
 * the superclass draw the text. It then places each drawable relative to the view center, half the
 * text width, half the font height and the compound drawable padding.
 */
package com.jaltano.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import one.big.R;

public class DrawableTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Indexed 0 left, 1 top, 2 right, 3 bottom. The same index selects the matching entries in
     * drawableWidths and drawableHeights, and a missing size is 0 px, which gives empty bounds.
     */
    private final Drawable[] drawables = new Drawable[4];
    private final int[] drawableWidths = new int[4];
    private final int[] drawableHeights = new int[4];
    /**
     * 0 means no tint, and then onDraw leaves each drawable's existing tint as it is.
     */
    private int tintColor;

    public DrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // onDraw measures drawable positions from the view center, which relies on this centered
        // gravity.
        setGravity(Gravity.CENTER);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView);

        drawables[0] = a.getDrawable(R.styleable.DrawableTextView_drtv_e_left_drawable);
        drawables[1] = a.getDrawable(R.styleable.DrawableTextView_drtv_k_top_drawable);
        drawables[2] = a.getDrawable(R.styleable.DrawableTextView_drtv_h_right_drawable);
        drawables[3] = a.getDrawable(R.styleable.DrawableTextView_drtv_a_bottom_drawable);
        tintColor = a.getColor(R.styleable.DrawableTextView_drtv_d_tint, 0);
        drawableWidths[0] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_g_left_width, 0);
        drawableWidths[1] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_m_top_width, 0);
        drawableWidths[2] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_j_right_width, 0);
        drawableWidths[3] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_c_bottom_width, 0);
        drawableHeights[0] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_f_left_height, 0);
        drawableHeights[1] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_l_top_height, 0);
        drawableHeights[2] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_i_right_height, 0);
        drawableHeights[3] = a.getDimensionPixelSize(R.styleable.DrawableTextView_drtv_b_bottom_height, 0);

        a.recycle();
    }

    /**
     * position must be 0 to 3 in the order left, top, right, bottom; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setDrawable(int position, Drawable drawable, int width, int height) {
        drawables[position] = drawable;
        drawableWidths[position] = width;
        drawableHeights[position] = height;
        this.postInvalidate();
    }

    public void setDrawableTint(int color) {
        tintColor = color;
        // Only a zero color clears tints, and only on drawables present now. A nonzero color is
        // applied to each drawable in onDraw.
        if (color == 0) {
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.setTintList(null);
                }
            }
        }
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int drawablePadding = getCompoundDrawablePadding();

        // The translate has to come before super.onDraw so the text moves too. It is never
        // restored, so the drawables below are placed in the shifted space as well.
        translateCanvas(canvas, drawablePadding);

        // 只是绘制了容器和文本
        super.onDraw(canvas);

        // 绘制左上右下的drawable
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        // Center of the padded content box; centerX above uses the same formula horizontally.
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;

        // Half the width of the shown text, using the hint when the text is empty, so the
        // drawables sit next to what is actually visible.
        float contentWidth = getPaint().measureText((getText().toString().isEmpty() && getHint() != null ? getHint() : getText()).toString()) / 2.0f;

        Paint.FontMetrics fm = getPaint().getFontMetrics();
        // Half the font's ascent-to-descent height, used to offset the top and bottom drawables.
        float contentHeight = (fm.descent - fm.ascent) / 2f;

        if (drawables[0] != null) {
            // The left drawable ends drawablePadding before the text. With center 100, half text
            // 30, padding 8 and width 20, left is 42 and right is 62.
            int left = (int) (centerX - drawablePadding - contentWidth - drawableWidths[0]);
            int top = (int) (centerY - drawableHeights[0] / 2);
            if (tintColor != 0) {
                drawables[0].setTint(tintColor);
            }
            drawables[0].setBounds(left, top, left + drawableWidths[0], top + drawableHeights[0]);
            canvas.save();
            drawables[0].draw(canvas);
            canvas.restore();
        }

        if (drawables[2] != null) {
            int left = (int) (centerX + contentWidth + drawablePadding);
            int top = (int) (centerY - drawableHeights[2] / 2);
            if (tintColor != 0) {
                drawables[2].setTint(tintColor);
            }
            drawables[2].setBounds(left, top, left + drawableWidths[2], top + drawableHeights[2]);
            canvas.save();
            drawables[2].draw(canvas);
            canvas.restore();
        }

        if (drawables[1] != null) {
            int left = (int) (centerX - drawableWidths[1] / 2);
            // Here top is the drawable's bottom edge, so its bounds extend upward from it by the
            // drawable height.
            int top = (int) (centerY - contentHeight - drawablePadding);
            if (tintColor != 0) {
                drawables[1].setTint(tintColor);
            }
            drawables[1].setBounds(left, top - drawableHeights[1], left + drawableWidths[1], top);
            canvas.save();
            drawables[1].draw(canvas);
            canvas.restore();
        }

        if (drawables[3] != null) {
            int left = (int) (centerX - drawableWidths[3] / 2);
            int top = (int) (centerY + contentHeight + drawablePadding);
            if (tintColor != 0) {
                drawables[3].setTint(tintColor);
            }
            drawables[3].setBounds(left, top, left + drawableWidths[3], top + drawableHeights[3]);
            canvas.save();
            drawables[3].draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Shifts by half the extra space the drawables take. With both sides set, padding cancels and
     * only the size difference counts: left 20 and right 10 give dx 5. With only a left drawable
     * of 20 and padding 8, dx is 14. Heights follow the same rule for dy.
     */
    private void translateCanvas(Canvas canvas, int drawablePadding) {
        int dx = 0;
        int dy = 0;

        if (drawables[0] != null && drawables[2] != null) {
            dx = (drawableWidths[0] - drawableWidths[2]) / 2;
        } else if (drawables[0] != null) {
            dx = (drawableWidths[0] + drawablePadding) / 2;
        } else if (drawables[2] != null) {
            dx = -(drawableWidths[2] + drawablePadding) / 2;
        }

        if (drawables[1] != null && drawables[3] != null) {
            dy = (drawableHeights[1] - drawableHeights[3]) / 2;
        } else if (drawables[1] != null) {
            dy = (drawableHeights[1] + drawablePadding) / 2;
        } else if (drawables[3] != null) {
            dy = -(drawableHeights[3] + drawablePadding) / 2;
        }

        canvas.translate(dx, dy);
    }

}
