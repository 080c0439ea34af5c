/*
 * Copies XML and theme attribute values onto a ChartStyle passed in, changing it in place while
 * one TypedArray is open and recycling that array at the end. Nearly every read uses the field's
 * current value as its fallback, so attributes that the layout and styles leave unset keep what
 * the style already held; the enum fields are the exception and fall back to fixed constants.
 * Shared fields are read first, then the fields of ColumnStyle, LineStyle or CandleStyle according
 * to the runtime type. The scale factor is converted rather than copied, so a style should pass
 * through applyAttributes once.
 */
package com.wk.chart.config.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import one.big.R;
import com.wk.chart.common.AxisPosition;
import com.wk.chart.common.AxisSide;
import com.wk.chart.common.VerticalAlign;

/**
 * 视图的读取属性的通用方法抽象
 */

public class ChartAttrLoader {
    /**
     * 读取属性，赋值给对应的样式
     *
     * @param attrs        属性集合
     * @param defStyleAttr 默认的样式
     */
    public void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr, ChartStyle style) {
        // The same int is passed as defStyleAttr and as defStyleRes; values resolve from the XML
        // attrs first, then from the style the theme attribute points to, with the resource used
        // only when that attribute yields no style, and finally from the theme itself.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChartStyle, defStyleAttr, defStyleAttr);
        // The try starts right after the array is obtained so that the finally block recycles it
        // however the reads end.
        try {
            // getDimension returns pixels after applying the unit given in the attribute, and its
            // fallback is the field's current value, so an attribute set nowhere leaves the field
            // unchanged.
            style.marginLeft = a.getDimension(R.styleable.ChartStyle_marginLeft, style.marginLeft);
            style.marginTop = a.getDimension(R.styleable.ChartStyle_marginTop, style.marginTop);
            style.marginRight = a.getDimension(R.styleable.ChartStyle_marginRight, style.marginRight);
            style.marginBottom = a.getDimension(R.styleable.ChartStyle_marginBottom, style.marginBottom);
            style.paddingLeft = a.getDimension(R.styleable.ChartStyle_paddingLeft, style.paddingLeft);
            style.labelWidth = a.getDimension(R.styleable.ChartStyle_labelWidth, style.labelWidth);
            style.lineWidth = a.getDimension(R.styleable.ChartStyle_lineWidth, style.lineWidth);
            // getColor accepts a colour literal or a colour resource reference and returns an ARGB
            // int; the fallback again is the field's current value.
            style.lineColor = a.getColor(R.styleable.ChartStyle_lineColor, style.lineColor);
            // getInteger reads a plain integer that is not clamped here, so a zero or negative
            // label count passes straight into the style.
            style.labelCount = a.getInteger(R.styleable.ChartStyle_labelCount, style.labelCount);
            style.labelTextSize = a.getDimension(R.styleable.ChartStyle_labelTextSize, style.labelTextSize);
            style.labelColor = a.getColor(R.styleable.ChartStyle_labelColor, style.labelColor);
            style.labelHighlightColor = a.getColor(R.styleable.ChartStyle_labelHighlightColor, style.labelHighlightColor);
            style.tickTextSize = a.getDimension(R.styleable.ChartStyle_tickTextSize, style.tickTextSize);
            style.gridColor = a.getColor(R.styleable.ChartStyle_gridColor, style.gridColor);
            style.tickOffsetX = a.getDimension(R.styleable.ChartStyle_tickOffsetX, style.tickOffsetX);
            style.tickOffsetY = a.getDimension(R.styleable.ChartStyle_tickOffsetY, style.tickOffsetY);
            style.gridCount = a.getInteger(R.styleable.ChartStyle_gridCount, style.gridCount);
            style.gridWidth = a.getDimension(R.styleable.ChartStyle_gridWidth, style.gridWidth);
            style.axisColor = a.getColor(R.styleable.ChartStyle_axisColor, style.axisColor);
            style.axisEnabled = a.getBoolean(R.styleable.ChartStyle_axisEnabled, style.axisEnabled);
            style.titleTextSize = a.getDimension(R.styleable.ChartStyle_titleTextSize, style.titleTextSize);
            style.titleColor = a.getColor(R.styleable.ChartStyle_titleColor, style.titleColor);
            style.titleBackgroundColor = a.getColor(R.styleable.ChartStyle_titleBackgroundColor, style.titleBackgroundColor);
            style.titlePaddingX = a.getDimension(R.styleable.ChartStyle_titlePaddingX, style.titlePaddingX);
            style.titlePaddingY = a.getDimension(R.styleable.ChartStyle_titlePaddingY, style.titlePaddingY);
            // Unlike the other reads, the fallback is the ordinal of LEFT rather than the current
            // alignment, so a style that held another side before this call is set to LEFT when
            // the attribute is absent.
            int pos = a.getInteger(R.styleable.ChartStyle_alignment, AxisSide.LEFT.ordinal());
            // The integer is used as a raw index into AxisSide.values(), so attribute values must
            // follow the enum's declaration order; an index outside the array throws
            // ArrayIndexOutOfBoundsException, the finally still recycles, and fields assigned
            // above keep their new values.
            style.alignment = AxisSide.values()[pos];
            style.showLabels = a.getBoolean(R.styleable.ChartStyle_showLabels, style.showLabels);
            style.legendTextSize = a.getDimension(R.styleable.ChartStyle_legendTextSize, style.legendTextSize);
            style.legendColor = a.getColor(R.styleable.ChartStyle_legendColor, style.legendColor);
            style.showLegend = a.getBoolean(R.styleable.ChartStyle_showLegend, style.showLegend);
            style.clickable = a.getBoolean(R.styleable.ChartStyle_clickable, style.clickable);
            style.pointRadius = a.getDimension(R.styleable.ChartStyle_pointRadius, style.pointRadius);
            style.pointColor = a.getColor(R.styleable.ChartStyle_pointColor, style.pointColor);
            style.animated = a.getBoolean(R.styleable.ChartStyle_animated, style.animated);
            style.strokeWidth = a.getDimension(R.styleable.ChartStyle_strokeWidth, style.strokeWidth);
            style.offsetLeft = a.getDimension(R.styleable.ChartStyle_offsetLeft, style.offsetLeft);
            style.dashInterval = a.getDimension(R.styleable.ChartStyle_dashInterval, style.dashInterval);
            style.spacing = a.getDimension(R.styleable.ChartStyle_spacing, style.spacing);
            style.fillColor = a.getColor(R.styleable.ChartStyle_fillColor, style.fillColor);
            style.cornerSize = a.getDimension(R.styleable.ChartStyle_cornerSize, style.cornerSize);
            style.selectionColor = a.getColor(R.styleable.ChartStyle_selectionColor, style.selectionColor);
            // scaleMode and labelMode likewise fall back to AUTO and index their enums by
            // declaration order, discarding any earlier value of the field.
            pos = a.getInteger(R.styleable.ChartStyle_scaleMode, VerticalAlign.AUTO.ordinal());
            style.scaleMode = VerticalAlign.values()[pos];
            pos = a.getInteger(R.styleable.ChartStyle_labelMode, AxisPosition.AUTO.ordinal());
            style.labelMode = AxisPosition.values()[pos];
            // Paint.Style declares FILL, STROKE and FILL_AND_STROKE in that order, so valid values
            // are 0 to 2; an absent attribute gives STROKE, ordinal 1.
            pos = a.getInteger(R.styleable.ChartStyle_paintStyle, Paint.Style.STROKE.ordinal());
            style.paintStyle = Paint.Style.values()[pos];
            style.barWidth = a.getDimension(R.styleable.ChartStyle_barWidth, style.barWidth);
            style.barSpacing = a.getDimension(R.styleable.ChartStyle_barSpacing, style.barSpacing);
            style.barMaxWidth = a.getDimension(R.styleable.ChartStyle_barMaxWidth, style.barMaxWidth);
            style.barMinWidth = a.getDimension(R.styleable.ChartStyle_barMinWidth, style.barMinWidth);
            style.barMaxHeight = a.getDimension(R.styleable.ChartStyle_barMaxHeight, style.barMaxHeight);
            style.barMaxHeight = a.getDimension(R.styleable.ChartStyle_barMaxHeight, style.barMaxHeight);
            style.barRadius = a.getDimension(R.styleable.ChartStyle_barRadius, style.barRadius);
            style.barPadding = a.getDimension(R.styleable.ChartStyle_barPadding, style.barPadding);
            style.barColor = a.getColor(R.styleable.ChartStyle_barColor, style.barColor);
            style.barShadowColor = a.getColor(R.styleable.ChartStyle_barShadowColor, style.barShadowColor);
            style.barHighlightColor = a.getColor(R.styleable.ChartStyle_barHighlightColor, style.barHighlightColor);
            style.barTextColor = a.getColor(R.styleable.ChartStyle_barTextColor, style.barTextColor);
            style.barTextSize = a.getDimension(R.styleable.ChartStyle_barTextSize, style.barTextSize);
            style.barLabelSize = a.getDimension(R.styleable.ChartStyle_barLabelSize, style.barLabelSize);
            style.barValueSize = a.getDimension(R.styleable.ChartStyle_barValueSize, style.barValueSize);
            style.barIconSize = a.getDimension(R.styleable.ChartStyle_barIconSize, style.barIconSize);
            style.barIconPadding = a.getDimension(R.styleable.ChartStyle_barIconPadding, style.barIconPadding);
            style.barIconMargin = a.getDimension(R.styleable.ChartStyle_barIconMargin, style.barIconMargin);
            style.gradientStartColor = a.getColor(R.styleable.ChartStyle_gradientStartColor, style.gradientStartColor);
            style.gradientEndColor = a.getColor(R.styleable.ChartStyle_gradientEndColor, style.gradientEndColor);
            style.shadowColor = a.getColor(R.styleable.ChartStyle_shadowColor, style.shadowColor);
            style.overlayColor = a.getColor(R.styleable.ChartStyle_overlayColor, style.overlayColor);
            // fillStyle falls back to FILL and strokeStyle to STROKE, whatever the fields held
            // before.
            pos = a.getInteger(R.styleable.ChartStyle_fillStyle, Paint.Style.FILL.ordinal());
            style.fillStyle = Paint.Style.values()[pos];
            pos = a.getInteger(R.styleable.ChartStyle_strokeStyle, Paint.Style.STROKE.ordinal());
            style.strokeStyle = Paint.Style.values()[pos];
            // Durations and delays are read as unitless floats with no conversion or range check
            // here.
            style.animationDuration = a.getFloat(R.styleable.ChartStyle_animationDuration, style.animationDuration);
            style.animationDelay = a.getFloat(R.styleable.ChartStyle_animationDelay, style.animationDelay);
            // 换算为缩放比例：1 - 值/10，不大于 0 时取 0.1
            float scaleFactor = 1 - a.getFloat(R.styleable.ChartStyle_scaleFactor, style.scaleFactor) / 10.0f;
            // Worked through: with the default field value 6 the result is 1 - 6/10 = 0.4; a value
            // of 10 gives 0 and 12 gives -0.2, both replaced by 0.1; a value of 0 gives 1. Because
            // the fallback is the field itself, calling applyAttributes again on the same style
            // with no scaleFactor attribute converts the stored 0.4 once more, to 1 - 0.04 = 0.96.
            style.scaleFactor = scaleFactor > 0 ? scaleFactor : 0.1f;
            // scaleStep, by contrast, is copied as read, without the conversion applied to
            // scaleFactor.
            style.scaleStep = a.getFloat(R.styleable.ChartStyle_scaleStep, style.scaleStep);
            style.popupSize = a.getDimension(R.styleable.ChartStyle_popupSize, style.popupSize);
            style.popupColor = a.getColor(R.styleable.ChartStyle_popupColor, style.popupColor);
            style.popupStrokeWidth = a.getDimension(R.styleable.ChartStyle_popupStrokeWidth, style.popupStrokeWidth);
            style.popupTextColor = a.getColor(R.styleable.ChartStyle_popupTextColor, style.popupTextColor);
            style.popupStrokeSize = a.getDimension(R.styleable.ChartStyle_popupStrokeSize, style.popupStrokeSize);
            style.crosshairColor = a.getColor(R.styleable.ChartStyle_crosshairColor, style.crosshairColor);
            style.tooltipColor = a.getColor(R.styleable.ChartStyle_tooltipColor, style.tooltipColor);
            style.tooltipBorderColor = a.getColor(R.styleable.ChartStyle_tooltipBorderColor, style.tooltipBorderColor);
            style.upColor = a.getColor(R.styleable.ChartStyle_upColor, style.upColor);
            style.downColor = a.getColor(R.styleable.ChartStyle_downColor, style.downColor);
            style.neutralColor = a.getColor(R.styleable.ChartStyle_neutralColor, style.neutralColor);
            style.ma5Color = a.getColor(R.styleable.ChartStyle_ma5Color, style.ma5Color);
            style.ma10Color = a.getColor(R.styleable.ChartStyle_ma10Color, style.ma10Color);
            style.ma20Color = a.getColor(R.styleable.ChartStyle_ma20Color, style.ma20Color);
            style.volumeColor = a.getColor(R.styleable.ChartStyle_volumeColor, style.volumeColor);
            style.macdColor = a.getColor(R.styleable.ChartStyle_macdColor, style.macdColor);
            style.kColor = a.getColor(R.styleable.ChartStyle_kColor, style.kColor);
            style.dColor = a.getColor(R.styleable.ChartStyle_dColor, style.dColor);
            style.jColor = a.getColor(R.styleable.ChartStyle_jColor, style.jColor);
            style.emptyTextSize = a.getDimension(R.styleable.ChartStyle_emptyTextSize, style.emptyTextSize);
            style.emptyTextColor = a.getColor(R.styleable.ChartStyle_emptyTextColor, style.emptyTextColor);
            // getString returns null when the attribute is absent, so strings cannot use the
            // current-value fallback that the typed getters take.
            String loadingText = a.getString(R.styleable.ChartStyle_loadingText);
            // TextUtils.isEmpty is true for null and for an empty string, so an absent or empty
            // attribute keeps the existing loading text.
            if (!TextUtils.isEmpty(loadingText)) {
                style.loadingText = loadingText;
            }
            style.messageTextSize = a.getDimension(R.styleable.ChartStyle_messageTextSize, style.messageTextSize);
            style.messageTextColor = a.getColor(R.styleable.ChartStyle_messageTextColor, style.messageTextColor);
            String emptyText = a.getString(R.styleable.ChartStyle_emptyText);
            if (!TextUtils.isEmpty(emptyText)) {
                style.emptyText = emptyText;
            }

            // ColumnStyle, LineStyle and CandleStyle each extend ChartStyle directly, so a style
            // whose class is one of these enters exactly one of the three blocks below, while a
            // plain ChartStyle enters none and gets only the shared fields.
            if (style instanceof ColumnStyle) {
                ColumnStyle columnStyle = (ColumnStyle) style;
                // Minimum and maximum heights are read independently; nothing here keeps the
                // minimum below the maximum.
                columnStyle.columnMinHeight = a.getDimension(R.styleable.ChartStyle_columnMinHeight, columnStyle.columnMinHeight);
                columnStyle.columnMaxHeight = a.getDimension(R.styleable.ChartStyle_columnMaxHeight, columnStyle.columnMaxHeight);
                // This ratio field is read with getDimension, so a unit on the attribute value is
                // applied and the stored number is in pixels.
                columnStyle.columnWidthRatio = a.getDimension(R.styleable.ChartStyle_columnWidthRatio, columnStyle.columnWidthRatio);
            }

            if (style instanceof LineStyle) {
                LineStyle lineStyle = (LineStyle) style;
                // lineWidthRatio is likewise read through getDimension; the highlight colour uses
                // the usual current-value fallback.
                lineStyle.lineWidthRatio = a.getDimension(R.styleable.ChartStyle_lineWidthRatio, lineStyle.lineWidthRatio);
                lineStyle.lineHighlightColor = a.getColor(R.styleable.ChartStyle_lineHighlightColor, lineStyle.lineHighlightColor);
            }

            if (style instanceof CandleStyle) {
                CandleStyle candleStyle = (CandleStyle) style;
                // Only the width and the six rising and falling colours are read;
                // candleShadowWidth has no attribute here and keeps its field value.
                candleStyle.candleWidth = a.getDimension(R.styleable.ChartStyle_candleWidth, candleStyle.candleWidth);
                candleStyle.candleRisingColor = a.getColor(R.styleable.ChartStyle_candleRisingColor, candleStyle.candleRisingColor);
                candleStyle.candleFallingColor = a.getColor(R.styleable.ChartStyle_candleFallingColor, candleStyle.candleFallingColor);
                candleStyle.candleRisingFill = a.getColor(R.styleable.ChartStyle_candleRisingFill, candleStyle.candleRisingFill);
                candleStyle.candleFallingFill = a.getColor(R.styleable.ChartStyle_candleFallingFill, candleStyle.candleFallingFill);
                candleStyle.candleRisingBorder = a.getColor(R.styleable.ChartStyle_candleRisingBorder, candleStyle.candleRisingBorder);
                candleStyle.candleFallingBorder = a.getColor(R.styleable.ChartStyle_candleFallingBorder, candleStyle.candleFallingBorder);
            }
        } finally {
            // recycle hands the array back to the system for reuse, so it must not be touched
            // after this; running it in finally means it also happens when an enum index throws.
            a.recycle();
        }
    }
}
