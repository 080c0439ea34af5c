/*
 * Amount input that draws extra content inside its own right padding: an optional prefix label, a
 * clear icon, and for numeric input an approximate converted value (amount times exchange rate)
 * after the typed text, plus edge fades while the text scrolls. Text changes arrive through the
 * overridden onTextChanged hook and through a watcher added in initView that forwards the before
 * and after events. onTextChanged parses the amount, and afterTextChanged trims digits past
 * maxDecimals. onDraw recomputes the right padding on every frame so typed text does not run under
 * the drawn content. Configuration uses chainable setters.
 */
package com.jaltano.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.jaltano.text.FontHolder;
import com.jaltano.text.TextStyle;
import com.jaltano.util.AppUtils;
import com.jaltano.util.CommonExtKt;

import java.math.BigDecimal;
import java.math.RoundingMode;

import one.big.R;

public class EditTextPlushView extends DiyFontEditTextView implements TextWatcher {
    private TextChangeListener textChangeListener;
    private TextPaint prefixPaint;
    private TextPaint suffixPaint;
    private Paint overlayPaint;
    private String prefixText;
    private String suffixText;
    /**
     * Gap in pixels between the prefix, the clear icon and the exchange text.
     */
    private float textSpacing = 0;
    private int viewWidth;
    private int viewHeight;
    /**
     * X where the exchange text starts. It is updated only while everything fits, so once space
     * runs out the last fitting position is kept.
     */
    private float suffixStartX = 0;
    private Rect textBounds;
    private boolean showExchange;
    private boolean showPrefix;
    private boolean showClearIcon;
    private boolean showFadeEdges;
    private boolean clearIconVisible;
    private boolean decimalsEnabled;
    /**
     * Honored only when decimalsEnabled is set, which setMaxDecimals does only for numeric input
     * types.
     */
    private int maxDecimals;
    /**
     * Right padding captured at init, because onDraw later overwrites the real padding with the
     * width of the drawn content.
     */
    private float basePaddingRight;
    /**
     * Right-side width taken by the base padding and the prefix, recomputed on every draw.
     */
    private float contentOffset;
    /**
     * Scale of the displayed converted value, which is always rounded down.
     */
    private int decimalPlaces;
    private BigDecimal exchangeRate;
    private BigDecimal inputAmount;
    private Bitmap clearIcon;
    private int[] fadeColors;
    private int fadeWidth;
    private int fadeInset;
    /**
     * Touch rectangle of the clear icon as left, top, right, bottom in content coordinates, padded
     * by 5 px on each side. It is written only while the icon is drawn.
     */
    private float[] clearIconBounds;
    /**
     * Set just before afterTextChanged deletes surplus digits. The re-entrant call caused by that
     * delete then only clears the flag, without trimming again or notifying the listener.
     */
    private boolean ignoreNextChange;
    /**
     * Records whether the latest edit began at index 0, for the trim rule in afterTextChanged.
     */
    private boolean insertingAtStart;

    public EditTextPlushView(Context context, AttributeSet attrs) {
        super(context, attrs);

        prefixPaint = null;
        suffixPaint = null;
        overlayPaint = null;
        textSpacing = 0;
        suffixStartX = 0;
        textBounds = null;
        showExchange = false;
        showPrefix = false;
        showClearIcon = false;
        showFadeEdges = false;
        clearIconVisible = false;
        decimalsEnabled = false;

        decimalPlaces = 0;

        clearIcon = null;
        fadeColors = null;
        fadeWidth = 0;
        fadeInset = 0;
        clearIconBounds = null;
        ignoreNextChange = false;
        insertingAtStart = false;

        initView();
    }

    private void initView() {

        Resources res = getResources();

        prefixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        suffixPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();
        clearIconBounds = new float[4];
        fadeColors = new int[2];

        basePaddingRight = getPaddingRight();

        clearIcon = NBSBitmapFactoryInstrumentation.decodeResource(res, R.drawable.ic_close_small);
        fadeColors[0] = Color.parseColor("#222A32");
        fadeColors[1] = Color.parseColor("#191C252E");

        // fadeWidth is the length of each edge fade, and fadeInset keeps the fade off the top and
        // bottom edges.
        fadeWidth = AppUtils.dpToPx(getContext(), 18.0F);
        fadeInset = AppUtils.dpToPx(getContext(), 1.0F);

        // Before and after changes are forwarded here. onTextChanged is already delivered through
        // the overridden view hook, so the watcher leaves it out.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                EditTextPlushView.this.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextPlushView.this.afterTextChanged(s);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        insertingAtStart = (start == 0);

        if (textChangeListener != null) {
            textChangeListener.onBeforeTextChanged(charSequence, start, count, after);
        }

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        if (isNumericInput()) {
            // Empty text counts as zero; other text goes through toBigOrDefault with 0 as its
            // fallback.
            if (TextUtils.isEmpty(getText()) || getText().toString().trim().equals(".")) {
                inputAmount = BigDecimal.ZERO;
            } else {
                inputAmount = CommonExtKt.toBigOrDefault(getText().toString(), 0);
            }
        }
        // The clear icon is shown only while the field is focused and holds text; onFocusChanged
        // applies the same rule when focus changes.
        clearIconVisible = hasFocus() && length() > 0;
        if (textChangeListener != null) {
            textChangeListener.onTextChanged(charSequence, start, before, count);
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (isNumericInput() && ".".equals(editable.toString().trim())) {
            // 首个内容不能为.
            editable.insert(0,"0");
        }

        // Without a decimal limit nothing is trimmed, and the listener hears of every change.
        if (!decimalsEnabled) {
            if (textChangeListener != null) {
                textChangeListener.onAfterTextChanged(editable);
            }
            return;
        }

        if (!ignoreNextChange) {
            String text = editable.toString();
            boolean hasDecimalPoint = text.contains(".");
            if (hasDecimalPoint) {
                int decimals = text.indexOf(".");
                // Counts digits past the allowed scale. For '12.3456' with maxDecimals 2, the
                // point is at 2 and the length is 7, so 7 - 2 - 3 = 2 extra.
                int extraDigits = text.length() - decimals - (maxDecimals + 1);
                if (extraDigits > 0) {
                    // Text entered at index 0, such as a paste, is trimmed from the end, as is
                    // any edit whose cut would reach the point. Otherwise the digits just before
                    // the cursor go: a cursor at 6 with 2 extra deletes 4..6.
                    boolean trimFromEnd = insertingAtStart || getSelectionEnd() - extraDigits <= decimals;
                    int start = trimFromEnd ? text.length() - extraDigits : getSelectionEnd() - extraDigits;
                    int end = trimFromEnd ? text.length() : getSelectionEnd();
                    // The flag must be set before delete, because the delete re-enters
                    // afterTextChanged synchronously. The listener is then told once, after the
                    // trim, from this outer call.
                    ignoreNextChange = true;
                    editable.delete(start, end);
                }
            }
            if (textChangeListener != null) {
                textChangeListener.onAfterTextChanged(editable);
            }
        } else {
            ignoreNextChange = false;
        }

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        clearIconVisible = focused && (length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On release, touch coordinates are shifted by the scroll to match clearIconBounds. A hit
        // clears the text, drops focus and hides the keyboard, and the event still reaches the
        // superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 获取坐标进行判断，并做处理
            float x = event.getX() + getScrollX();
            float y = event.getY() + getScrollY();
            if (x >= clearIconBounds[0] && x <= clearIconBounds[2] && y >= clearIconBounds[1] && y <= clearIconBounds[3]) {
                if (showClearIcon && clearIconVisible) {
                    setText("");
                    clearFocus();
                    hideKeyboard();
                }
            }
        }
        return super.onTouchEvent(event);
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn content is laid out from the right. contentOffset starts at the saved base padding
        // and grows by the prefix width and spacing.
        contentOffset = basePaddingRight;

        // 在右侧绘制前缀
        if (showPrefix) {
            float prefixWidth = prefixPaint.measureText(prefixText);
            prefixPaint.getTextBounds(prefixText, 0, prefixText.length(), textBounds);
            // Vertical offset that centers the prefix's glyph bounds, using integer division. The
            // baseline is drawn at viewHeight minus this offset.
            float prefixOffset = (viewHeight - textBounds.height()) / 2;
            // 绘制文本
            canvas .drawText(prefixText, viewWidth - prefixWidth - basePaddingRight + getScrollX(), viewHeight - prefixOffset, prefixPaint);
            contentOffset = basePaddingRight + prefixWidth + textSpacing;
        }

        float clearIconOffset = 0;

        // 绘制清除按钮
        if(showClearIcon && clearIconVisible) {
            // The icon sits just left of the prefix area; adding getScrollX keeps it fixed on
            // screen as the text scrolls.
            float clearIconLeft = viewWidth - clearIcon.getWidth() - contentOffset + getScrollX();
            float clearIconTop = (viewHeight - clearIcon.getHeight()) / 2;

            canvas.drawBitmap(clearIcon, clearIconLeft, clearIconTop, overlayPaint);

            clearIconBounds[0] =  clearIconLeft - 5;
            clearIconBounds[1] = clearIconTop - 5;
            clearIconBounds[2] = clearIconLeft + clearIcon.getWidth() + 5;
            clearIconBounds[3] = clearIconTop + clearIcon.getHeight() + 5;

            // Reserves the padded icon width, which is the icon width plus 10, plus the spacing.
            clearIconOffset = clearIconBounds[2] - clearIconBounds[0] + textSpacing;
        }
        float totalOffset = contentOffset + clearIconOffset;
        // Width left for the typed text and exchange text between the left padding and the drawn
        // content on the right.
        float maxContentWidth = viewWidth - getTotalPaddingLeft() - totalOffset;

        if (!TextUtils.isEmpty(getText()) && showExchange && isNumericInput()) {
            float textWidth = getPaint().measureText(getText().toString());
            // Amount times the rate (1 when none is set), cut to decimalPlaces without rounding
            // up. For example 12.345 times 2 at 2 places gives 24.69, shown after the approximate
            // sign and followed by a space and the suffix.
            String exchangeText = "\u2248" + inputAmount.multiply(getExchangeRate()).setScale(decimalPlaces, RoundingMode.DOWN).toPlainString() + " "+ this.suffixText;
            suffixPaint.getTextBounds(exchangeText, 0, exchangeText.length(), textBounds);
            float exchangeOffset = (viewHeight - textBounds.height()) / 2;
            float totalContentWidth = textSpacing + textWidth + suffixPaint.measureText(exchangeText);

            // When the typed text and exchange text both fit, the exchange text follows the typed
            // text by textSpacing.
            if (totalContentWidth <= maxContentWidth) {
                suffixStartX = textWidth + getTotalPaddingLeft() + textSpacing;
            } else {
                // 宽度太小时 计算文本长度
                totalOffset = viewWidth - suffixStartX + textSpacing;
                // Otherwise the right padding is widened to end the text area textSpacing before
                // suffixStartX, so typed text scrolls beside a fixed label, and the label is
                // ellipsized to the space left.
                exchangeText = (String) TextUtils.ellipsize(exchangeText, suffixPaint, maxContentWidth + getTotalPaddingLeft() - suffixStartX, TextUtils.TruncateAt.END);
            }
            canvas.drawText(exchangeText, suffixStartX + getScrollX(), viewHeight - exchangeOffset, suffixPaint);
        }

        // Padding is set only when it differs, so a layout request is not made on every frame.
        if (getPaddingRight() != (int) totalOffset) {
            setPadding(getPaddingLeft(), getPaddingTop(), (int) totalOffset, getPaddingBottom());
        }

        // Visible text width plus 5 px of slack, used to decide whether text runs past the right
        // edge.
        float rightEdge = viewWidth - getTotalPaddingLeft() - totalOffset+5;

        if (showFadeEdges) {
            if (getScrollX() > 0) {
                overlayPaint.setShader(
                        new LinearGradient(getScrollX() + getTotalPaddingLeft(), 0, getScrollX() + getTotalPaddingLeft() + fadeWidth, 0,
                                fadeColors, null, Shader.TileMode.REPEAT));
                canvas .drawRect(getScrollX() + getTotalPaddingLeft(), fadeInset, getScrollX() + getTotalPaddingLeft() + fadeWidth, viewHeight - fadeInset, overlayPaint);
            }
            float textWidth = getPaint().measureText(getText(), 0, getText().length());
            // The right fade shows only while the text is wider than the visible area and not yet
            // scrolled to its end.
            if (textWidth > rightEdge && getScrollX() < textWidth - rightEdge) {
                float rightBound = viewWidth - this.getPaddingRight() + 5;
                overlayPaint.setShader(new LinearGradient(rightBound + getScrollX(), 0, rightBound + getScrollX() - fadeWidth, 0, 
                	fadeColors, null, Shader.TileMode.REPEAT));
                canvas.drawRect(rightBound + getScrollX() - fadeWidth, fadeInset, rightBound + getScrollX(), viewHeight - fadeInset, overlayPaint);
            }
        }
    }

    @Override
    public Editable getText() {
        // Reads through super.getText, since calling this override again would recurse. A lone '.'
        // is reported as '0.' for numeric input.
        if (isNumericInput() && ".".equals(super.getText().toString().trim())) {
            // 首个内容不能为.
            return Editable.Factory.getInstance().newEditable("0.");
        } else {
            return super.getText();
        }
    }

    public BigDecimal getExchangeRate() {
        // Falls back to 1, so until a rate is set the converted value equals the amount.
        return exchangeRate == null ? BigDecimal.ONE : exchangeRate;
    }


    public EditTextPlushView setTextSpacing(float spaceBetween) {
        this.textSpacing = spaceBetween;
        return this;
    }

    public EditTextPlushView setExchangeRate(BigDecimal rate) {
        this.exchangeRate = rate;
        return this;
    }

    public EditTextPlushView setDecimalPlaces(int places) {
        this.decimalPlaces = places;
        return this;
    }

    public EditTextPlushView setPrefix(String text) {
        this.prefixText = text;
        return this;
    }

    public EditTextPlushView setPrefixColor(int color) {
        // Takes a color resource id, not a color value; the suffix color setter works the same
        // way.
        this.prefixPaint.setColor(getContext().getResources().getColor(color));
        return this;
    }

    public EditTextPlushView setPrefixTextSize(int resId) {
        // Takes a dimension resource id, which is converted to pixels.
        this.prefixPaint.setTextSize(getContext().getResources().getDimensionPixelSize(resId));
        return this;
    }

    public EditTextPlushView setPrefixStyle(TextStyle textStyle) {
        this.prefixPaint.setTypeface((textStyle == TextStyle.BOLD) ? FontHolder.dinMedium : FontHolder.dinRegular);
        return this;
    }

    public EditTextPlushView setSuffix(String suffix) {
        this.suffixText = suffix;
        return this;
    }

    public EditTextPlushView setSuffixStyle(TextStyle textStyle) {
        this.suffixPaint.setTypeface((textStyle == TextStyle.BOLD) ? FontHolder.dinMedium : FontHolder.dinRegular);
        return this;
    }

    public EditTextPlushView setSuffixColor(int color) {
        this.suffixPaint.setColor(getContext().getResources().getColor(color));
        return this;
    }

    public EditTextPlushView setSuffixTextSize(int resId) {
        this.suffixPaint.setTextSize(getContext().getResources().getDimensionPixelSize(resId));
        return this;
    }

    public EditTextPlushView setMaxDecimals(int decimals) {
        // The limit applies only if the input type is already numeric, so the input type must be
        // set before this call or the call has no effect.
        if (isNumericInput()) {
            this.maxDecimals = decimals;
            this.decimalsEnabled = true;
        }
        return this;
    }

    public EditTextPlushView setShowExchange(boolean visible) {
        this.showExchange = visible;
        // Hiding resets the exchange start to 0, while showing keeps the last position.
        this.suffixStartX = visible ? suffixStartX : 0;
        return this;
    }

    public EditTextPlushView setShowPrefix(boolean visible) {
        this.showPrefix = visible;
        return this;
    }

    public EditTextPlushView setShowFadeEdges(boolean visible) {
        this.showFadeEdges = visible;
        return this;
    }

    public EditTextPlushView setShowClearIcon(boolean visible) {
        this.showClearIcon = visible;
        return this;
    }

    public EditTextPlushView setTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
        return this;
    }

    public void setTextOfCursor(CharSequence cs) {
        if (cs == null) {
            cs = "";
        }
        // Uses the CharSequence overload of setText and then puts the cursor after the last
        // character.
        setText(cs);
        setSelection(cs.length());
    }

    private boolean isNumericInput() {
        // Checks only the class bits of the input type, so decimal or signed flags do not matter.
        return (getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER;
    }

    private void hideKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Every callback defaults to empty, so a subclass overrides only what it needs.
     * onAfterTextChanged is not sent for the inner call caused by decimal trimming.
     */
    public static abstract class TextChangeListener {

        public void onBeforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        public void onAfterTextChanged(Editable s) { }
    }
}
