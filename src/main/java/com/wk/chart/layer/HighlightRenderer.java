/*
 * Draws the crosshair for the highlighted entry, together with the label layers that are attached
 * to it. drawOverlay picks the highlighted item and its pane. It then works out the cross point
 * and two label texts: the formatted date, and either the close price or the value under the touch
 * point. Each layer draws with these and leaves its area in layerBounds. The vertical and
 * horizontal lines are then cut so that they stop at that area instead of crossing it.
 */
package com.wk.chart.layer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.config.DateFormats;
import com.wk.chart.config.NumberFormatter;
import com.wk.chart.config.chart.ColumnStyle;
import com.wk.chart.core.CandleChart;
import com.wk.chart.entry.CandleEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.renderer.ChartRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * 高亮渲染
 */
public class HighlightRenderer extends BaseRenderer<CandleChart> {
    private Paint verticalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint horizontalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ColumnStyle style;
    /**
     * Read as left, top, right and bottom once the layers have drawn. This class never writes the
     * array; it only passes it to each layer.
     */
    private float[] layerBounds = new float[4];
    private float[] crossValues = new float[2];
    private float[] tmpValues = new float[2];
    private String[] labelTexts = new String[2];
    private BaseIndicator candlePanel = null;

    private List<ChartRenderer> layers = new ArrayList<>();

    /**
     * setup attaches only the layers added before it runs, so addLayer must come first.
     */
    public void addLayer(ChartRenderer layer) {
        this.layers.add(layer);
    }

    @Override
    public void setup(RectF bounds, CandleChart data, BaseIndicator transformer) {
        super.setup(bounds, data, transformer);
        style = data.getConfig();

        verticalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        verticalPaint.setColor(style.verticalColor);

        horizontalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        horizontalPaint.setColor(style.horizontalColor);

        if (layers.size() > 0) {
            for (ChartRenderer layer : layers) {
                layer.attach(data);
            }
        }

        // K线指标，蜡烛图和成交量的十字线都按它的坐标定位
        candlePanel = data.findIndicator(IndicatorType.CANDLE);
    }

    @Override
    public void reset() {

    }

    @Override
    public void prepareBuffers(int start, int end, int index) {

    }

    @Override
    public void drawContent(Canvas canvas, int start, int end, float[] dstValues) {

    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // Nothing is drawn unless the chart is highlighted and has a highlight pane.
        if (!data.isHighlighted()) {
            return;
        }
        CandleEntry item = data.getData().getItem(data.getData().getCurrentIndex());
        BaseIndicator panel = data.getHighlight();
        if (panel == null) return;
        labelTexts[0] = DateFormats.formatDate(item.getDate(), DateFormats.minuteDateTimeFormat);
        switch (panel.getScaleMode()) {
            case CANDLE:
            case VOLUME:
                // 蜡烛图和成交量统一使用K线指标的坐标
                if (candlePanel != null) {
                    panel = candlePanel;
                }
                // The y value snaps to the close price. The mapping also transforms
                // crossValues[0], so the touch x is stored only after it.
                crossValues[1] = item.getClose().ratio;
                data.mapPointsWith(panel.getMatrix(), crossValues);
                crossValues[0] = data.getHighlightPoint()[0];
                labelTexts[1] = item.getClose().text;
                break;
            default:
                crossValues[0] = data.getHighlightPoint()[0];
                crossValues[1] = data.getHighlightPoint()[1];
                // For other panes the cross follows the touch point exactly, and the label shows
                // the value under its y.
                labelTexts[1] = formatValue(panel);
                break;
        }
        for (ChartRenderer layer : layers) {
            layer.draw(canvas, panel.getBounds(), panel.getMatrix(), crossValues[0], crossValues[1], labelTexts, layerBounds);
        }
        // 根据图层区域位于上半部还是下半部，确定竖线的范围
        float topY, bottomY;
        // When the label area starts in the upper half of the pane, the vertical line runs from
        // the bottom of that area to the pane's bottom. For example, with pane top 0, height 400
        // and layer top 20, bottom 60, the line runs from 60 to 400. A value of 0 or less falls
        // back to the pane edge.
        if (layerBounds[1] < panel.getBounds().top + panel.getBounds().height() / 2f) {
            topY = layerBounds[3] > 0F ? layerBounds[3] : panel.getBounds().top;
            bottomY = panel.getBounds().bottom;
        } else {
            topY = panel.getBounds().top;
            bottomY = layerBounds[1] > 0F ? layerBounds[1] : panel.getBounds().bottom;
        }
        // 根据图层区域位于左半部还是右半部，确定横线的范围
        float leftX, rightX;
        // This works the same way horizontally: a label area on the left half makes the line start
        // at its right edge, and one on the right half makes it end at its left edge.
        if (layerBounds[0] < panel.getBounds().left + panel.getBounds().width() / 2f) {
            leftX = layerBounds[2] > 0F ? layerBounds[2] : panel.getBounds().left;
            rightX = panel.getBounds().right;
        } else {
            leftX = panel.getBounds().left;
            rightX = layerBounds[0] > 0F ? layerBounds[0] : panel.getBounds().right;
        }
//        绘制垂直十字线
        verticalPaint.setStrokeWidth(style.verticalFullWidth ? data.getExtraHeight() : style.verticalStrokeWidth);
        canvas.drawLines(
                data.getScaler().verticalLinePoints(crossValues[0], crossValues[0], topY, bottomY, panel.getBounds()),
                verticalPaint
        );

//        绘制水平十字线

        horizontalPaint.setStrokeWidth(style.horizontalFullWidth ? data.getExtraHeight() : style.horizontalStrokeWidth);
        canvas.drawLine(leftX, crossValues[1], rightX, crossValues[1], horizontalPaint);
    }

    private String formatValue(BaseIndicator panel) {
        // Only the y value is converted back into a chart value; tmpValues[0] keeps whatever it
        // held and is ignored.
        tmpValues[1] = crossValues[1];
        data.unmapPointsWith(panel.getMatrix(), tmpValues);
        return NumberFormatter.formatFloat(tmpValues[1], data.getData().getScale());
    }
}
