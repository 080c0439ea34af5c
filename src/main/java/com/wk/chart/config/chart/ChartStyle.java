/*
 * Keeps the shared chart settings as public mutable fields with literal defaults: margins, axis,
 * grid, label, title, legend, bar, popup, crosshair, indicator-line and empty-state values, plus
 * the Context the style was built with. No getters, setters or checks sit between callers and the
 * fields, so any code holding the object can change a value at any time.
 * ChartAttrLoader.applyAttributes overwrites most fields in place from XML and theme attributes,
 * using each current value as the fallback for all but the enum fields, so the literals here are
 * what a chart gets when nothing is set. ColumnStyle, LineStyle and CandleStyle extend it with
 * fields for their chart kinds.
 */
package com.wk.chart.config.chart;

import android.content.Context;
import android.graphics.Paint;
import com.wk.chart.common.AxisPosition;
import com.wk.chart.common.AxisSide;
import com.wk.chart.common.VerticalAlign;

/**
 * 属性信息
 */

public class ChartStyle {
    /**
     * 上下文
     */
    public Context context;

    /**
     * 图表左边
     */
    public float marginLeft = 0;

    /**
     * 图表顶部
     */
    public float marginTop = 0;

    /**
     * 图表右边
     */
    public float marginRight = 0;

    /**
     * 图表底部
     */
    public float marginBottom = 0;

    /**
     * 内容与刻度标签的填充左边
     */
    public float paddingLeft = 0;

    /**
     * 刻度标签宽度，单位为dp
     */
    public float labelWidth = 30;

    /**
     * 坐标轴的宽度
     */
    public float lineWidth = 3;

    /**
     * 坐标轴的颜色
     */
    public int lineColor = 0x1AFFFFFF;

    /**
     * 刻度的数（片段数）
     */
    public int labelCount = 5;

    /**
     * 刻度标签字号
     */
    public float labelTextSize = 2;

    /**
     * 刻度的颜色
     */
    public int labelColor = 0x1AFFFFFF;

    /**
     * 刻度处于选中状态的高亮颜色
     */
    public int labelHighlightColor = 0xFF707D8A;

    /**
     * 刻度标签的文字大小，单位为dp
     */
    public float tickTextSize = 26;

    /**
     * 刻度标签的水平偏移值
     */
    public float tickOffsetX = 0;

    /**
     * 标签的垂直偏移值
     */
    public float tickOffsetY = 0;

    /**
     * 网格的颜色
     */
    public int gridColor = 0xFF8C99A6;

    /**
     * 刻度数（片段数）
     */
    public int gridCount = 4;

    /**
     * 网格的宽度
     */
    public float gridWidth = 2;

    /**
     * 网格长度
     */
    public float gridDashLength = 12;

    /**
     * 坐标轴的颜色
     */
    public int axisColor = 0x1AFFFFFF;

    /**
     * 坐标轴是否启用
     */
    public boolean axisEnabled = false;

    /**
     * 图表标题字号
     */
    public float titleTextSize = 26;

    /**
     * 图表标题颜色
     */
    public int titleColor = 0xFF8C99A6;

    /**
     * 图表标题背景色
     */
    public int titleBackgroundColor = 0xFFFFFFFF;

    /**
     * 图表标题宽度，单位为dp
     */
    public float titlePaddingX = 16;

    /**
     * 图表标题高度，单位为dp
     */
    public float titlePaddingY = 8;

    /**
     * 图表对齐方式
     */
    public AxisSide alignment = AxisSide.LEFT;

    /**
     * 是否显示图例
     */
    public boolean showLegend = false;

    /**
     * 是否显示标签
     */
    public boolean showLabels = false;

    /**
     * 图例的文字大小
     */
    public float legendTextSize = 2;

    /**
     * 图例的文字颜色
     */
    public int legendColor = 0x4DD8D8D8;

    /**
     * 图表是否需要动画
     */
    public boolean animated = false;

    /**
     * 柱子是否可以点击
     */
    public boolean clickable = false;

    /**
     * 点的半径，单位为dp
     */
    public float pointRadius = 2f;

    /**
     * 点的颜色
     */
    public int pointColor = 0xFFFFFFFF;

    /**
     * 点和线默认的线宽
     */
    public float strokeWidth = 2;

    /**
     * 线段默认的偏移大小
     */
    public float offsetLeft = 0;

    /**
     * 默认的间隔
     */
    public float dashInterval = 5;

    /**
     * 线段默认的间隔
     */
    public float spacing = 10;

    /**
     * 默认的填充色
     */
    public int fillColor = 0xFFFFFFFF;

    /**
     * 缩放时点的大小
     */
    public float cornerSize = 26;

    /**
     * 默认的选中色
     */
    public int selectionColor = 0xFF202A33;

    /**
     * 画笔的样式
     */
    public Paint.Style paintStyle = Paint.Style.STROKE;

    /**
     * 图表缩放方式
     */
    public VerticalAlign scaleMode = VerticalAlign.AUTO;

    /**
     * 标签的显示方式
     */
    public AxisPosition labelMode = AxisPosition.AUTO;

    /**
     * 柱子的宽度,单位为dp
     */
    public float barWidth = 16f;

    /**
     * 图表默认的间距
     */
    public float barSpacing = 16f;

    /**
     * 柱子默认的最大宽度
     */
    public float barMaxWidth = 40f;

    /**
     * 柱子默认的最小宽度
     */
    public float barMinWidth = 16f;

    /**
     * 柱子默认的最高高度
     */
    public float barMaxHeight = 50f;

    /**
     * 柱子文字的圆角半径
     */
    public float barRadius = 5f;

    /**
     * 柱子文字的边距
     */
    public float barPadding = 3f;

    /**
     * 柱子颜色
     */
    public int barColor = 0xFF394551;

    /**
     * 柱子阴影颜色
     */
    public int barShadowColor = 0xE6182027;

    /**
     * 柱子选中色
     */
    public int barHighlightColor = 0xFF8C99A6;

    /**
     * 柱子文字颜色
     */
    public int barTextColor = 0xFFFFFFFF;

    /**
     * 柱子文字大小
     */
    public float barTextSize = 26;

    /**
     * 柱子label大小
     */
    public float barLabelSize = 26;

    /**
     * 柱子文本值大小
     */
    public float barValueSize = 26;

    /**
     * 柱子文字尺寸
     */
    public float barIconSize = 16f;

    /**
     * 柱子文字的填充
     */
    public float barIconPadding = 8f;

    /**
     * 柱子图标边距
     */
    public float barIconMargin = 16f;

    /**
     * 默认的开始色
     */
    public int gradientStartColor = 0xFF2CC597;

    /**
     * 默认的结束色
     */
    public int gradientEndColor = 0xFFFF6262;

    /**
     * 默认的阴影色
     */
    public int shadowColor = 0x822CC597;

    /**
     * 默认的覆盖色
     */
    public int overlayColor = 0x82FF6262;

    /**
     * 画笔填充样式
     */
    public Paint.Style fillStyle = Paint.Style.FILL;

    /**
     * 画笔轮廓样式
     */
    public Paint.Style strokeStyle = Paint.Style.STROKE;

    /**
     * 动画的时间间隔
     */
    public float animationDuration = 50;

    /**
     * 动画延迟时间
     */
    public float animationDelay = 4f;

    /**
     * 缩放因子
     */
    public float scaleFactor = 6f;

    /**
     * 缩放步长
     */
    public float scaleStep = 1f;

    /**
     * 气泡的大小
     */
    public float popupSize = 26f;

    /**
     * 气泡的颜色
     */
    public int popupColor = 0xA3FFFFFF;

    /**
     * 气泡的线宽
     */
    public float popupStrokeWidth = 2f;

    /**
     * 气泡中的文字颜色
     */
    public int popupTextColor = 0xFFFFFFFF;

    /**
     * 气泡中的线宽
     */
    public float popupStrokeSize = 2f;

    /**
     * 十字架退的颜色
     */
    public int crosshairColor = 0xFF9561FA;

    /**
     * K线气泡的背景色
     */
    public int tooltipColor = 0xFFFFCB62;

    /**
     * K线气泡的边框色
     */
    public int tooltipBorderColor = 0xFF34A9FF;

    /**
     * 上升颜色
     */
    public int upColor = 0xFF82B1FF;

    /**
     * 下跌颜色
     */
    public int downColor = 0xFFFFAB40;

    /**
     * 持平颜色
     */
    public int neutralColor = 0xFFF06292;

    /**
     * MA5均线的颜色
     */
    public int ma5Color = 0xFF82B1FF;

    /**
     * MA10均线的颜色
     */
    public int ma10Color = 0xFFFFAB40;

    /**
     * MA20均线的颜色
     */
    public int ma20Color = 0xFFF06292;

    /**
     * 交易量颜色
     */
    public int volumeColor = 0xFF82B1FF;

    /**
     * 宏均线颜色
     */
    public int macdColor = 0xFFFFAB40;

    /**
     * k线颜色
     */
    public int kColor = 0xFF82B1FF;

    /**
     * d线颜色
     */
    public int dColor = 0xFFFFAB40;

    /**
     * j线颜色
     */
    public int jColor = 0xFFF06292;

    /**
     * 空文本大小，单位dp
     */
    public float emptyTextSize = 26;

    /**
     * 空文本颜色
     */
    public int emptyTextColor = 0xFFFFFFFF;

    /**
     * 默认的加载文本
     */
    public String loadingText = "Loading...";

    /**
     * 默认的空数据文本大小
     */
    public float messageTextSize = 26;

    /**
     * 默认的空数据文本颜色
     */
    public int messageTextColor = 0xFFFFFFFF;

    /**
     * 默认的空数据文本
     */
    public String emptyText = "Empty";

    /**
     * Only the context is set here; every other field takes its value from its initializer, which
     * Java runs after the superclass constructor and before this body. Subclass field
     * initializers, such as those in CandleStyle, run only after this constructor returns, so code
     * added here cannot see subclass defaults. Defaults are not scaled by screen density anywhere
     * in this class; a field stays its literal number until ChartAttrLoader replaces it with a
     * pixel value read from attributes.
     */
    public ChartStyle(Context context) {
        // The reference is stored as given, with no null check, in a field that stays public and
        // reassignable; the style keeps this Context reachable for as long as the style itself is
        // reachable.
        this.context = context;
    }

}
