/*
 * Maps chart data to screen pixels for a stack of indicators, and keeps the scroll, zoom and
 * highlight state that touches change. A point passes through scaleMatrix (data to indicator
 * space), transMatrix (horizontal zoom and scroll) and offsetMatrix (indicator origin), then gets
 * a y shift of lineWidth; unmapPoints runs the inverse. layout() calls the subclass hooks in a
 * fixed order and rebuilds the matrices last. Subclasses set drawStart and drawEnd before calling
 * the draw helpers. matrixValues also caches the last translation read, so translate, scroll, zoom
 * and range checks depend on call order.
 */
package com.wk.chart.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.wk.chart.common.IndicatorType;
import com.wk.chart.config.LineHelper;
import com.wk.chart.config.chart.ChartStyle;
import com.wk.chart.data.AbstractChartData;
import com.wk.chart.indicator.BaseIndicator;
import com.wk.chart.indicator.EmptyIndicator;
import com.wk.chart.layer.BaseRenderer;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseChart<T extends AbstractChartData, A extends ChartStyle> {

    protected final RectF viewRect;
    protected T data;
    protected A config;
    private float halfPadding;
    /**
     * Holds the renderers added through addLayer; they draw before and over every indicator, and
     * findIndicator falls back to it.
     */
    private EmptyIndicator layers;
    private final List<BaseIndicator> indicators = new ArrayList<>();
    private final Matrix scaleMatrix = new Matrix();
    private final Matrix transMatrix = new Matrix();
    private final Matrix offsetMatrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();
    private final float[] tempPoint  = new float[2];
    /**
     * Scratch copy of transMatrix, where index 0 is x scale and 2 is x translation. isOutOfRange
     * and updateZoom read it without refreshing, so they see whatever the last getValues call left
     * here.
     */
    private final float[] matrixValues  = new float[9];
    private final float[] layerBounds = new float[4];
    private boolean highlighted = false;
    private boolean needsReset = true;
    private LineHelper scaler;
    private final float[] highlightPoint = new float[2];
    private BaseIndicator highlight = null;
    /**
     * The allowed x translation runs from -minTransX to maxTransX; updateBounds always sets
     * maxTransX to 0. lastMinTransX keeps the previous nonzero minTransX so updateZoom can rescale
     * a translation.
     */
    private float maxTransX = 0;
    private float minTransX = 0;
    private float lastMinTransX = 0;
    private float offsetX = 0;
    private int entriesPerGrid = 1;
    /**
     * Half-open index range [drawStart, drawEnd) walked by the draw helpers; the subclass fills it
     * before drawing.
     */
    int drawStart;
    int drawEnd;

    public BaseChart(A config, RectF viewRect) {
        this.config = config;
        this.viewRect = viewRect;
        scaler = new LineHelper(this.config);
        halfPadding = config.lineWidth / 2;
        layers = new EmptyIndicator(viewRect);
    }

    /**
     * Arms needsReset, so the next updateZoom with zoom above 1 jumps to -minTransX.
     */
    public void resetTransform() {
        this.needsReset = true;
        setOffsetX(0);
        setTranslateX(0);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) { this.data = data; }

    public A getConfig() {
        return config;
    }

    public LineHelper getScaler() {
        return scaler;
    }

    public float getHalfPadding() { return halfPadding; }

    public void addLayer(BaseRenderer layer) {
        layers.addEntry(layer);
    }

    protected abstract void setupIndicator(BaseIndicator indicator);

    public abstract void computeScale();

    public abstract void draw(Canvas canvas);

    /**
     * Picks the first enabled indicator whose vertical span holds y and clamps x into its
     * horizontal span, e.g. x -5 with bounds 10..300 becomes 10. Empty data or no match leaves
     * getHighlight null.
     */
    public void highlightAt(float x, float y) {
        highlighted = false;
        highlight = null;

        if (data.getCount() <= 0) {
            return;
        }

        for (BaseIndicator indicator : getIndicators()) {
            if (indicator.isEnabled() && (y >= indicator.getBounds().top &&  y <= indicator.getBounds().bottom)) {
                if (x < indicator.getBounds().left) {
                    x = indicator.getBounds().left;
                } else if(x > indicator.getBounds().right) {
                    x = indicator.getBounds().right;
                }

                highlightPoint[0] = x;
                highlightPoint[1] = y;
                highlight = indicator;
                highlighted = true;
                return;
            }
        }
    }

    /**
     * Keeps the last indicator that getHighlight returns.
     */
    public void clearHighlight() {
        highlighted = false;
        highlightPoint[0] = -1f;
        highlightPoint[1] = -1f;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public float[] getHighlightPoint() {
        return this.highlightPoint;
    }

    /**
     * Reads the translation cached in matrixValues. Gives false only when the translation already
     * sits at or past a limit and the move pushes further past it: minTransX 500, translation -500
     * and delta 10 give -510, so false.
     */
    public boolean isOutOfRange(float deltaX) {
        float futureOffsetX = matrixValues[2] - deltaX;
        return !((futureOffsetX < -minTransX) && matrixValues[2] <= -minTransX)
                && !((futureOffsetX > maxTransX) && (matrixValues[2] >= maxTransX));
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float value) {
        this.offsetX = value;
    }
    public void scrollBy(float distance) {
        offsetX += -distance;
    }

    public float getMinTransX() {
        return -minTransX;
    }

    public int getEntriesPerGrid() {
        return entriesPerGrid;
    }

    /**
     * A result below 1 keeps the previous count, so entriesPerGrid never drops below 1. Example:
     * 95.5 / 10 truncates to 9.
     */
    public void updateEntriesPerGrid() {
        int tempCount = (int) (config.animationDuration / config.gridCount);
        if (tempCount > 0) {
            entriesPerGrid = tempCount;
        }
    }

    /**
     * computeScale needs the fresh bounds, updateEntriesPerGrid divides the count that
     * CandleChart's computeScale stores, renderers are set up on the new bounds, and resetMatrices
     * uses all of these last. Disabled indicators are skipped; layers never are.
     */
    public void layout() {
        layoutIndicators();
        computeScale();
        updateEntriesPerGrid();
        scaler.update();
        setupIndicator(layers);
        for (BaseIndicator indicator : getIndicators()) {
            if (!indicator.isEnabled()) {
                continue;
            }
            setupIndicator(indicator);
        }

        resetMatrices();
    }

    protected abstract void layoutIndicators();

    public abstract void updateForTouch(float scaleFactor, float focusX);

    public void translateX(float distance) {
        transMatrix.getValues(matrixValues);
        matrixValues[2] += -distance;
        transMatrix.setValues(matrixValues);
    }

    /**
     * A positive value is stored negated, so 120 and -120 both give -120.
     */
    public void setTranslateX(float value) {
        transMatrix.getValues(matrixValues);
        matrixValues[2] = value > 0 ? -value : value;
        transMatrix.setValues(matrixValues);
    }

    /**
     * Returns 0 when all data fits the window. Example: minTransX 900, count 200, 50 visible,
     * offset 30 gives -min(900, 180) = -180.
     */
    protected float calcMinTrans(float visibleCount, float offset) {
        float count = data.getCount();
        if (count <= visibleCount) {
            return 0;
        }
        return -Math.min(minTransX, minTransX * offset / (count - visibleCount));
    }

    /**
     * Example: width 1000 and scaleX 4 give minTransX 3000.
     */
    protected void updateBounds(float width, float scaleX) {
        maxTransX = 0;
        if (scaleX == 0) {
            lastMinTransX = 0;
            minTransX = 0;
        } else {
            minTransX = width * (scaleX - 1);
        }
    }

    /**
     * Applies only scale and translation, so the result is relative to the indicator's left edge;
     * it also refreshes matrixValues.
     */
    public float mapIndexToX(int index) {
        tempPoint[0] = index;
        tempPoint[1] = 0;
        scaleMatrix.mapPoints(tempPoint);
        transMatrix.mapPoints(tempPoint);
        transMatrix.getValues(matrixValues);
        return tempPoint[0];
    }

    public int mapIndexToPixel(int index) {
        return Math.round(scaler.mapIndex(index));
    }

    /**
     * Example: minTransX 3000, translation -2990 and delta 20 give -3010, clamped to -3000.
     */
    public void scrollClamped(float deltaX) {
        float[] matrix = matrixValues;
        transMatrix.getValues(matrix);
        matrix[2] += -deltaX;
        offsetX = 0;
        if (matrix[2] < -minTransX) {
            matrix[2] = -minTransX;
        } else if (matrix[2] > maxTransX) {
            matrix[2] = maxTransX;
        }
        transMatrix.setValues(matrix);
    }

    /**
     * The index under the touch minus the entries left of it, floored at 0, becomes the first
     * visible index. Width 1000, 50 visible and a touch at 400 give leftFraction 20; index 120
     * underneath gives 100. calcMinTrans turns this into a translation at the new zoom count /
     * visibleCount.
     */
    public void focusOn(RectF bounds, float visibleCount, float xTouch, float yTouch) {
        xTouch = xTouch < bounds.left ? bounds.left : xTouch > bounds.right ? bounds.right : xTouch;
        float[] matrix = matrixValues;
        transMatrix.getValues(matrix);
        float leftFraction = ((xTouch - bounds.left) * visibleCount / bounds.width());
        tempPoint[0] = xTouch;
        tempPoint[1] = 0;
        unmapPoints(tempPoint);
        float transToCenter = (tempPoint[0] <= leftFraction) ? 0f : Math.abs(tempPoint[0] - leftFraction);
        matrix[0] = data.getCount() / visibleCount;
        updateBounds(bounds.width(), matrix[0]);
        matrix[2] = calcMinTrans(visibleCount, transToCenter);
        transMatrix.setValues(matrix);
    }

    public boolean canScroll() {
        return true;
    }

    public abstract void resetMatrices();

    /**
     * Treats pts as x, y pairs and moves each y up by lineWidth.
     */
    private void applyYPadding(float[] pts) {
        if (config.lineWidth > 0) {
            for(int i = 1; i < pts.length; i += 2) {
                pts[i] -= config.lineWidth;
            }
        }
    }
    public void mapPoints(float[] pts) {
        scaleMatrix.mapPoints(pts);
        transMatrix.mapPoints(pts);
        offsetMatrix.mapPoints(pts);
        applyYPadding(pts);
    }

    /**
     * Same chain with customMatrix in place of scaleMatrix; null leaves pts unchanged.
     */
    public void mapPointsWith(Matrix customMatrix, float[] pts) {
        if (customMatrix != null) {
            customMatrix.mapPoints(pts);
            transMatrix.mapPoints(pts);
            offsetMatrix.mapPoints(pts);
            applyYPadding(pts);
        }
    }

    /**
     * The y shift from applyYPadding is not reversed.
     */
    public void unmapPoints(float[] pts) {
        tempMatrix.reset();
        offsetMatrix.invert(tempMatrix);
        tempMatrix.mapPoints(pts);
        transMatrix.invert(tempMatrix);
        tempMatrix.mapPoints(pts);
        scaleMatrix.invert(tempMatrix);
        tempMatrix.mapPoints(pts);
    }

    public void unmapPointsWith(Matrix customMatrix, float[] pts) {
        if (customMatrix != null) {
            tempMatrix.reset();
            customMatrix.invert(tempMatrix);
            tempMatrix.mapPoints(pts);
        }
    }

    /**
     * Flips y so larger values sit higher. If all values are at or above 0, the minimum goes to
     * the bottom. If the range straddles 0, zero lands at top + max / rangeY * height: -50..150
     * over 200 px puts it 150 px below top. If all are at or below 0, the maximum goes to the top.
     * A zero x range falls back to the data count, and scaleMatrix keeps the last indicator's
     * result.
     */
    protected void computeIndicatorMatrix(BaseIndicator indicator) {
        RectF bounds = indicator.getBounds();
        fillIndicatorBounds(layerBounds, indicator);
        float rangeX = layerBounds[2] - layerBounds[0];
        float rangeY = layerBounds[3] - layerBounds[1];
        rangeX = rangeX == 0 ? data.getCount() : rangeX;
        float scaleX = bounds.width() / rangeX;
        float scaleY =  bounds.height() / rangeY;
        scaleMatrix.reset();
        if (layerBounds[3] > 0) {
            if (layerBounds[1] >= 0) {
                scaleMatrix.postTranslate(-layerBounds[0], -layerBounds[1]);
                scaleMatrix.postScale(scaleX, -scaleY);
                scaleMatrix.postTranslate(0, bounds.bottom);
            } else {
                scaleMatrix.postScale(scaleX, -scaleY);
                scaleMatrix.postTranslate(0, bounds.top + layerBounds[3] / rangeY * bounds.height());
            }
        } else {
            scaleMatrix.postTranslate(0, -layerBounds[3]);
            scaleMatrix.postScale(scaleX, -scaleY);
            scaleMatrix.postTranslate(0, bounds.top);
        }
        indicator.getMatrix().set(scaleMatrix);
    }

    /**
     * Sets x only: 200 entries over 1000 px gives 5 px per index.
     */
    protected void computeScaleMatrix(RectF bounds) {
        float rangeX = data.getCount() * 1.0f;
        float scaleX = bounds.width() / rangeX;
        scaleMatrix.reset();
        scaleMatrix.postScale(scaleX, 1);
    }

    /**
     * Carries the cached translation into the new zoom. A negative one with no pending offset
     * keeps its relative place, so -1500 with minTransX going from 3000 to 6000 becomes -3000. A
     * positive one shifts by the change in minTransX. Zero jumps once to -minTransX if needsReset
     * is armed. At zoom 1 or less the translation is dropped.
     */
    protected void updateZoom(float windowWidth, float visibleCount) {
        float scaleX = data.getCount() / visibleCount;
        transMatrix.reset();
        transMatrix.postScale(scaleX, 1);
        if (minTransX != 0) {
            lastMinTransX = minTransX;
        }
        updateBounds(windowWidth, scaleX);
        if (scaleX > 1) {
            float[] matrix = matrixValues;
            if (matrix[2] > 0) {
                transMatrix.postTranslate(matrix[2] - (minTransX - lastMinTransX), 0);
            } else if (matrix[2] < 0) {
                if ((int) offsetX != 0) {
                    transMatrix.postTranslate(matrix[2], 0);
                } else {
                    matrix[2] = matrix[2] / lastMinTransX * minTransX;
                    transMatrix.postTranslate(matrix[2], 0);
                }
            } else {
                if (needsReset) {
                    setTranslateX(-minTransX);
                    needsReset = false;
                }
            }
        }
    }

    protected void updateOffsetMatrix(float left, float top) {
        offsetMatrix.reset();
        offsetMatrix.postTranslate(left, top);
    }

    /**
     * Array order is minX, minY, maxX, maxY.
     */
    protected void fillIndicatorBounds(float[] bounds, BaseIndicator indicator) {
        bounds[0] = indicator.getMinLimit().ratio;
        bounds[2] = indicator.getMaxLimit().ratio;
        bounds[1] = indicator.getMinValue().ratio;
        bounds[3] = indicator.getMaxValue().ratio;
    }

    protected void drawBeforeData(Canvas canvas) {
        if (drawEnd > drawStart) {
            for (BaseRenderer renderer : layers.getEntries()) {
                renderer.drawContent(canvas, drawStart, drawEnd, layerBounds);
            }
        }
    }

    /**
     * Every renderer prepares each index before any draws content; an empty range skips both
     * passes, but overlays still draw.
     */
    protected void drawLayers(Canvas canvas, List<BaseRenderer> layers) {
        if (drawEnd > drawStart) {
            for (int i = drawStart; i < drawEnd; i++) {
                for (BaseRenderer layer : layers) {
                    layer.prepareBuffers(drawStart, drawEnd, i);
                }
            }

            for (BaseRenderer layer : layers) {
                layer.drawContent(canvas, drawStart, drawEnd, layerBounds);
            }
        }

        for (BaseRenderer layer : layers) {
            layer.drawOverlay(canvas);
        }
    }

    protected void drawOverlay(Canvas canvas) {
        for (BaseRenderer renderer : layers.getEntries()) {
            renderer.drawOverlay(canvas);
        }
    }

    public float getExtraHeight() {
        return 0;
    }

    /**
     * Spacing comes from a config margin picked by scale mode; null is ignored, and the helper
     * gets the whole list each time.
     */
    public void addIndicator(BaseIndicator indicator) {
        if (indicator == null) {
            return;
        }

        switch (indicator.getScaleMode()) {
            case CANDLE:
                indicator.setSpacing(config.marginLeft);
                break;
            case VOLUME:
                indicator.setSpacing(config.marginTop);
                break;
            case TIME:
                indicator.setSpacing(config.marginBottom);
                break;
            case DEPTH:
                indicator.setSpacing(config.paddingLeft);
                break;
            default:
                indicator.setSpacing(config.marginRight);
        }

        indicators.add(indicator);

        scaler.setIndicators(indicators);
    }

    public List<BaseIndicator> getIndicators() {
        return indicators;
    }

    public BaseIndicator getHighlight() {
        return highlight;
    }

    /**
     * Falls back to layers, so the result is never null.
     */
    public BaseIndicator findIndicator(IndicatorType type) {
        for(BaseIndicator indicator : getIndicators()) {
            if (indicator.getScaleMode() == type) {
                return indicator;
            }
        }

        return layers;
    }

    /**
     * Searches only renderers added through addLayer; the first that handles the touch wins.
     */
    public BaseRenderer findLayerAt(float x, float y) {
        for (BaseRenderer renderer : layers.getEntries()) {
            if (renderer.handleTouch(x, y)) {
                return renderer;
            }
        }

        return null;
    }
}
