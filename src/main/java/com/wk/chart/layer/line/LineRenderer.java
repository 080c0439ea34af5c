/*
 * Draws a polyline as segments between consecutive placeholder entries, using each entry's index
 * as x and its ChartValue ratio as y; the points are then mapped to pixels and clipped to the
 * bounds. prepareBuffers fills the four slots for a single datum index, and drawContent maps and
 * draws whatever the buffer holds for the whole range. When a highlight is active, the crosshair
 * point is snapped onto the drawn line: to a segment's start, or to the end of the last segment
 * near the end of the data.
 */
package com.wk.chart.layer.line;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.config.chart.LineStyle;
import com.wk.chart.core.ChartLayerRenderer;
import com.wk.chart.entry.PlaceholderEntry;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.layer.BaseRenderer;

public class LineRenderer extends BaseRenderer<ChartLayerRenderer> {
    private LineStyle style;
    private Paint linePaint;//缓存，避免每次都创建实例

    private float[] linePoints = new float[4];//画图区内显示的点，buffer缓存池

    private float[] valueBuffer = new float[2];

    @Override
    public void reset() {

    }

    @Override
    public void setup(RectF coreBounds, ChartLayerRenderer layer, BaseIndicator indicator) {
        super.setup(coreBounds,layer,indicator);
        this.style = layer.getConfig();

        if(linePaint == null){
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setStyle(Paint.Style.FILL);
        }
        //设置线的宽度
        linePaint.setStrokeWidth(style.lineWidthRatio);
        //设置线的颜色
        linePaint.setColor(style.lineHighlightColor);
    }

    @Override
    public void prepareBuffers(int startIndex, int stopIndex, int datumIndex) {
        // Four floats per segment (x0, y0, x1, y1), so a range of 10 indices needs 40 floats; the
        // buffer only grows and never shrinks.
        int lenToDraw = (stopIndex - startIndex) * 4;
        //缓存池容量不足则重新创建
        if (linePoints.length < lenToDraw) {
            linePoints = new float[lenToDraw];
        }
        //基准index
        PlaceholderEntry datum = data.getData().getItem(datumIndex);
        // A slot offset relative to startIndex, so datumIndex 12 with startIndex 10 writes floats
        // 8 to 11.
        int dataIndex = datumIndex - startIndex;
        //计算基准点到下一个点的线段
        if (datumIndex < stopIndex) {
            //x坐标就是各自的index，y坐标就是各个数据占具体base的比例
            linePoints[dataIndex * 4] = datumIndex;
            linePoints[dataIndex * 4 + 1] = datum.getValue().ratio;
            linePoints[dataIndex * 4 + 2] = datumIndex + 1;
            linePoints[dataIndex * 4 + 3] = data.getData().getItem(datumIndex + 1).getValue().ratio;
        }

    }

    @Override
    public void drawContent(Canvas c, int startIndex, int stopIndex, float[] values) {
        // The save and restore pair keeps the clip limited to this layer's drawing.
        c.save();
        //裁剪出绘图区域不然会把坐标轴也画进去
        c.clipRect(bounds);
        // Maps in place, so from here on linePoints holds pixel coordinates, which the highlight
        // snapping below relies on.
        data.mapPoints(linePoints);//数据点坐标值映射到像素坐标值
        int lenToDraw = (stopIndex - startIndex) * 4;
        if (lenToDraw > 0) {
            c.drawLines(linePoints, 0, lenToDraw, linePaint);
        }
        if (data.isHighlighted()) {
            // The start index of the last segment, since the final entry appears only as a
            // segment's end point.
            int yLast = data.getData().getCount() - 2;
            float[] highlightPoint = data.getHighlightPoint();
            valueBuffer[0] = highlightPoint[0];//将十字线的x坐标赋值给valueBuffer数组
            // Only the x result is used, giving a fractional data index that the cast truncates,
            // for example 7.8 becomes 7.
            data.unmapPoints(valueBuffer);//将像素坐标转换为数据坐标
            int highlightIndex = (int) valueBuffer[0];
            // Negative positions are clamped to 0, because the cast alone would truncate -0.5 to 0
            // but -1.5 to -1.
            if (valueBuffer[0] < 0) {
                highlightIndex = 0;
            }
            //十字线吸附到折线上的点
            highlightPoint[0] = highlightIndex < yLast ? linePoints[(highlightIndex - startIndex) * 4] : linePoints[(yLast - startIndex) * 4 + 2];
            highlightPoint[1] = highlightIndex < yLast ? linePoints[(highlightIndex - startIndex) * 4 + 1] : linePoints[(yLast - startIndex) * 4 + 3];
        }

        c.restore();
    }

    @Override
    public void drawOverlay(Canvas c) {

    }
}
