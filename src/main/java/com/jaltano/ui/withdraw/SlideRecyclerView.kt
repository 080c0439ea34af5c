/*
 * Lets the user drag a list item sideways to uncover its second child view, then animates it open
 * or shut. On ACTION_DOWN, onInterceptTouchEvent finds the touched item, closes any other open
 * item and takes the slide range from that second child's width. On ACTION_MOVE it claims fast or
 * mostly horizontal drags. onTouchEvent then moves the item with the finger and, on release,
 * starts the Scroller, which computeScroll advances. The fields carry one gesture across these
 * calls, and the layout manager must be a LinearLayoutManager.
 */
package com.jaltano.ui.withdraw

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SlideRecyclerView : RecyclerView {
    companion object {
        /**
         * Speeds are in pixels per second, because velocity is computed with a 1000 ms unit; a
         * horizontal fling counts once its speed passes MIN_SPEED.
         */
        private const val MIN_SPEED = 600
        private const val MAX_SPEED = 1000
    }

    // 用于计算手指滑动的速度
    private var velocityTracker: VelocityTracker? = null
    // 为了缓存 childView 的 rect，避免 new 及 gc 而创建的成员变量
    private var childHitRect: Rect? = null
    // 判断滑动的一些成员变量
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    private val touchSlop: Int // 系统能识别的最小滑动距离

    // 当前滑动的 Item
    private var slidingGroup: ViewGroup? = null
    private var lastTouchX: Float = 0.toFloat()
    /**
     * Width of the item's second child, which is the farthest the item may scroll open; -1 means
     * the touched item cannot slide.
     */
    private var maxScrollX: Int = 0
    private var scroller: Scroller
    /**
     * Set once onInterceptTouchEvent claims a gesture; onTouchEvent moves the item only while this
     * is true and slidingPosition is valid, and it clears both on release.
     */
    private var isSliding: Boolean = false
    private var slidingPosition: Int = 0

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        scroller = Scroller(context)
    }

    /**
     * 手指没有离开屏幕时，事件一直在 ViewGroup 的三个事件之间流转，直至手指离开，即考虑到每个事件，在每个事件中便计算出是否应当拦截该事件
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val x = e.x.toInt()
        val y = e.y.toInt()
        trackVelocity(e)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stopping a running settle lets the new gesture start from the item's current
                // offset.
                if (!scroller.isFinished) {
                    scroller.abortAnimation()
                }
                // 按下操作，记录 ACTION_DOWN 的位置
                lastTouchX = x.toFloat()
                downX = lastTouchX
                downY = y.toFloat()

                slidingPosition = findChildPosition(x, y)
                if (slidingPosition != RecyclerView.NO_POSITION) {
                    val oldGroup = slidingGroup
                    val linearLayoutManager = layoutManager as LinearLayoutManager
                    // The child index is the adapter position minus linearLayoutManager.findFirstVisibleItemPosition(), the
                    // same value findChildPosition added. Each item root must be a ViewGroup.
                    slidingGroup = getChildAt(slidingPosition - linearLayoutManager.findFirstVisibleItemPosition()) as ViewGroup
                    // 按下的是另一个 Item 时，把之前滑开的 Item 复位
                    if (oldGroup != null && slidingGroup != oldGroup) {
                        if (oldGroup.scrollX != 0) {
                            oldGroup.scrollTo(0, 0)
                        }
                    }
                    // 可滑动距离取第二个子 View 的宽度，子 View 不是两个时为 -1
                    maxScrollX = if (slidingGroup == null || slidingGroup!!.childCount != 2) -1 else slidingGroup!!.getChildAt(1).width
                }
            }

            // A tap that never became a slide ends here, so the tracker is released.
            MotionEvent.ACTION_UP -> clearVelocityTracker()

            MotionEvent.ACTION_MOVE -> {
                // trackVelocity has just run for this event, so the tracker exists here.
                velocityTracker!!.computeCurrentVelocity(MAX_SPEED)
                val xVelocity = velocityTracker!!.xVelocity
                val yVelocity = velocityTracker!!.yVelocity
                // 手指水平快速滑动，且x轴方向滑动速率大于 yVelocity
                if (Math.abs(xVelocity) > MIN_SPEED && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    isSliding = true
                    // 拦截事件，执行 MOVE
                    return true
                } else {
                    if (Math.abs(x - downX) >= touchSlop) {
                        // A mostly horizontal move beyond the touch slop starts sliding, whether
                        // the item is closed or already partly open.
                        if (Math.abs(x - downX) > Math.abs(y - downY) && slidingGroup != null) {
                            isSliding = true
                            // 方向为水平，则拦截
                            return true
                        }
                    }
                }
            }
        }
        // Unclaimed events fall through, so taps and vertical scrolling stay with the list.
        return super.onInterceptTouchEvent(e)
    }

    /**
     * 本帧绘制的 MOVE 与前一帧绘制的 MOVE 事件通过 x 的变化确定一个移动方向和数值
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Only a gesture claimed by onInterceptTouchEvent over a found item is handled here; any
        // other event closes the open item below.
        if (isSliding && slidingPosition != RecyclerView.NO_POSITION) {
            val x = e.x
            trackVelocity(e)
            when (e.action) {
                MotionEvent.ACTION_MOVE -> {
                    if (maxScrollX != -1) {
                        // view 跟手移动，滑动范围限制在 0 到 maxScrollX 之间
                        val offset = lastTouchX - x
                        // A step that would pass maxScrollX, or reach 0, is skipped rather than
                        // clamped. Example: scrollX 190, maxScrollX 200, finger 15 px left gives
                        // offset 15 and a total of 205, so the item stays at 190 while lastTouchX
                        // still advances.
                        if (slidingGroup!!.scrollX + offset <= maxScrollX && slidingGroup!!.scrollX + offset > 0) {
                            slidingGroup!!.scrollBy(offset.toInt(), 0)
                        }
                        lastTouchX = x
                    }
                    return true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (maxScrollX != -1) {
                        // A negative x velocity means the finger moved left. Each animation lasts
                        // one millisecond per pixel still to travel.
                        val scrollX = slidingGroup!!.scrollX
                        velocityTracker!!.computeCurrentVelocity(MAX_SPEED)
                        val xVelocity = velocityTracker!!.xVelocity
                        // 根据手指做动作之前的滑动状况以及当前 ACTION_UP 的滑动状况判断 view 是否打开/关闭
                        if (xVelocity < -MIN_SPEED) {
                            // 向左滑
                            scroller.startScroll(scrollX, 0, maxScrollX - scrollX, 0,
                                    Math.abs(maxScrollX - scrollX))
                        } else if (xVelocity >= MIN_SPEED) {
                            // 向右滑
                            scroller.startScroll(scrollX, 0, -scrollX, 0,
                                    Math.abs(scrollX))
                        } else {
                            // Example: maxScrollX 200, slow release at 120: since 120 >= 100, the
                            // item animates the last 80 px open over 80 ms; a release at 90 snaps
                            // it shut with no animation.
                            if (scrollX >= maxScrollX / 2) {
                                // 打开
                                scroller.startScroll(scrollX, 0, maxScrollX - scrollX, 0,
                                        Math.abs(maxScrollX - scrollX))
                            } else {
                                // 关闭
                                resetSlide()
                            }
                        }
                        invalidate()
                    }

                    // Gesture state is cleared so the next ACTION_DOWN starts fresh; slidingGroup
                    // stays set so that computeScroll and resetSlide can still reach the item.
                    maxScrollX = -1
                    isSliding = false
                    slidingPosition = RecyclerView.NO_POSITION
                    clearVelocityTracker()
                    return true
                }

                else -> return true
            }
        }
        // Touches that were not slides, such as a vertical scroll, land here and close an open
        // item at once.
        resetSlide()
        clearVelocityTracker()
        return super.onTouchEvent(e)
    }

    /**
     * recycle hands the tracker back, and nulling the field makes trackVelocity obtain a new one
     * for the next gesture.
     */
    private fun clearVelocityTracker() {
        velocityTracker?.let {
            it.clear()
            it.recycle()
            velocityTracker = null
        }
    }

    private fun trackVelocity(event: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker!!.addMovement(event)
    }

    /**
     * Walks children from last to first, so the child drawn last wins where hit rects overlap.
     * Adding the first visible position turns the child index into an adapter position, which
     * relies on children being in adapter order.
     */
    private fun findChildPosition(x: Int, y: Int): Int {
        val linearLayoutManager = layoutManager as LinearLayoutManager
        val firstPosition = linearLayoutManager.findFirstVisibleItemPosition()
        if (childHitRect == null) {
            childHitRect = Rect()
        }
        var index = childCount - 1
        // 触摸区域在父View中坐标的矩形
        while (index >= 0) {
            val child = getChildAt(index)
            if (child.visibility == View.VISIBLE) {
                child.getHitRect(childHitRect)
                // 触摸的位置若在child（Item）的范围内
                if (childHitRect!!.contains(x, y)) {
                    return firstPosition + index
                }
            }
            index--
        }
        // 未找到对应的 childView
        return RecyclerView.NO_POSITION
    }

    /**
     * 使 scroller 运行
     */
    override fun computeScroll() {
        // Called while drawing; as long as the Scroller has offset left, each frame scrolls the
        // item and asks for another frame.
        if (scroller.computeScrollOffset()) {
            slidingGroup!!.scrollTo(scroller.currX, scroller.currY)
            invalidate()
        }
    }

    /**
     * 将当前滑动的 Item 复位
     */
    fun resetSlide() {
        if (slidingGroup != null) {
            if (slidingGroup!!.scrollX != 0) {
                slidingGroup!!.scrollTo(0, 0)
            }
        }
    }
}
