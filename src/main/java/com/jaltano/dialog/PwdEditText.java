/*
 * An EditText that hides its own text and paints a row of rounded cells, one per maxLength, with a
 * filled dot for each entered character. onTextChanged keeps the last accepted text of at most
 * maxLength characters, rolls back longer input and forwards the kept text to an optional
 * TextChangeListener; onDraw reads that same text to place dots and highlight the next empty cell.
 * Input is numeric, and the cursor, long click and text selection are turned off, so the cells are
 * the only visible state.
 */
package com.jaltano.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

public class PwdEditText extends AppCompatEditText {

    private Paint borderPaint;
    private Paint fillPaint;
    private Paint dotPaint;

    /**
     * Each cell is inset 6 dp on every side inside its cellSize slot.
     */
    private int cellInsetX;
    private int cellInsetY;
    private int cellSize;

    private int activeBorderColor;

    private int borderColor;
    private int fillColor;
    private int dotColor;

    /**
     * The accepted content; the number of dots drawn comes from its length.
     */
    private String text;
    /**
     * Set to 6 in initView; it fixes both the number of cells and the text cap.
     */
    private int maxLength;

    /**
     * Rebuilt on every draw, so it always holds one rect per cell.
     */
    private List<RectF> cellRects;

    private TextChangeListener textChangeListener;

    private Context context;


    public PwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public interface TextChangeListener {
        void onTextChange(String content);
    }

    public void setOnTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }


    /**
     * The empty text passes through onTextChanged, so the listener hears an empty string.
     */
    public void clearText() {
        setText("");
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void initView() {
        // A fully transparent text color, so typed digits are never drawn; only the dots show.
        setTextColor(0x00ffffff);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        cellInsetX = dpToPx(6);
        cellInsetY = dpToPx(6);
        cellSize = dpToPx(50);
        activeBorderColor = AppUtils.resolveThemeColor(getContext(), R.attr.b1_blue);
        borderColor = AppUtils.resolveThemeColor(getContext(), R.attr.b1_edittext_border);
        fillColor = AppUtils.resolveThemeColor(getContext(), R.attr.b1_pin_edittext_bg);
        dotColor = AppUtils.resolveThemeColor(getContext(), R.attr.b1_text_white_or_black);
        borderPaint = new Paint();
        fillPaint = new Paint();
        dotPaint = new Paint();
        cellRects = new ArrayList<RectF>();

        text = "";
        maxLength = 6;

        // No background, so only the painted cells are visible.
        setBackgroundDrawable(null);
        setLongClickable(false);
        setTextIsSelectable(false);
        setCursorVisible(false);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // Still null while the super constructor sets the initial text
        if (this.text == null) {
            return;
        }
        // With "123456" kept, typing "7" gives "1234567"; setText restores "123456" and the cursor
        // moves to its end.
        if (text.toString().length() <= maxLength) {
            this.text = text.toString();
        } else {
            setText(this.text);
            setSelection(getText().toString().length());
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (textChangeListener != null) {
            textChangeListener.onTextChange(this.text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                // AT_MOST makes the view one cell-width tall, so a 600 px width gives 100 px with
                // maxLength 6; other modes keep the given height.
                height = width / maxLength;
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paints are configured on every draw, with colors resolved once in initView.
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(5f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        dotPaint.setTextSize(18f);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(dotColor);
        cellRects.clear();
        for (int i = 0; i < maxLength; i++) {
            // The cell where the next digit goes gets the highlighted border
            if (text.length() == i) {
                borderPaint.setColor(activeBorderColor);
            } else {
                borderPaint.setColor(borderColor);
            }
            // Cell i spans i*cellSize+insetX to (i+1)*cellSize-insetX; at density 2, cellSize 100
            // and inset 12 put cell 1 at 112..188 across and 12..88 down.
            RectF rectF = new RectF(i * cellSize + cellInsetX, cellInsetY, (i * cellSize + cellSize) - cellInsetX, cellSize - cellInsetY);
            // Fill first, then the border stroked on top.
            canvas.drawRoundRect(rectF, 9, 9, fillPaint);
            canvas.drawRoundRect(rectF, 9, 9, borderPaint);
            cellRects.add(rectF);
        }

        // Dots go in the first text.length() cells, which relies on onTextChanged keeping the text
        // within maxLength.
        for (int i = 0; i < text.length(); i++) {
            canvas.drawCircle(cellRects.get(i).centerX(), cellRects.get(i).centerY(), dpToPx(5), dotPaint);
        }
    }

    private int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }


}
