package com.jaltano.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A 0 to 100 percent seek bar over an amount ceiling (an order size, a closable position, a
 * ratio). Dragging reports ceiling * percent / 100 as a plain number string; typed amounts move
 * the thumb back without reporting.
 */
public class ContractCountSeekBar extends AppCompatSeekBar {
    private BigDecimal orderSizeCeiling = BigDecimal.ZERO;
    private Function1<? super String, Unit> progressListener;

    public ContractCountSeekBar(Context context) {
        this(context, null);
    }

    public ContractCountSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ContractCountSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMax(100);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && progressListener != null) {
                    progressListener.invoke(amountAt(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public BigDecimal getOrderSizeCeiling() {
        return orderSizeCeiling;
    }

    /** A null or negative ceiling counts as zero, which keeps the thumb at 0. */
    public void setOrderSizeCeiling(BigDecimal ceiling) {
        orderSizeCeiling = ceiling == null || ceiling.signum() < 0 ? BigDecimal.ZERO : ceiling;
    }

    public Function1<? super String, Unit> getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(Function1<? super String, Unit> listener) {
        progressListener = listener;
    }

    /** The amount at a percent, with the ceiling's decimals, rounded down. */
    public String amountAt(int percent) {
        if (orderSizeCeiling.signum() == 0) return "0";
        int scale = Math.max(0, orderSizeCeiling.stripTrailingZeros().scale());
        BigDecimal amount = orderSizeCeiling.multiply(BigDecimal.valueOf(percent))
                .divide(BigDecimal.valueOf(100), scale, RoundingMode.DOWN);
        return amount.signum() == 0 ? "0" : amount.stripTrailingZeros().toPlainString();
    }

    /** Moves the thumb to amount / ceiling (clamped to 0..100) without calling the listener. */
    public void updateProgress(String ceiling, String amount) {
        BigDecimal c = parse(ceiling);
        BigDecimal a = parse(amount);
        if (c.signum() <= 0 || a.signum() <= 0) {
            setProgress(0);
            return;
        }
        int percent = a.multiply(BigDecimal.valueOf(100)).divide(c, 0, RoundingMode.DOWN).intValue();
        setProgress(Math.max(0, Math.min(100, percent)));
    }

    /** Same as updateProgress. */
    public void setProgressByAmount(String ceiling, String amount) {
        updateProgress(ceiling, amount);
    }

    private static BigDecimal parse(String value) {
        if (value == null) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
