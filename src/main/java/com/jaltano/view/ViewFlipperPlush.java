/*
 * A ViewFlipper that cycles through notice texts. showNotices stores the list and posts a setup
 * that clears the children and shows the first notice. When there are several notices, the setup
 * loads the in and out animations and starts flipping every flipInterval ms. A listener on the
 * in-animation advances currentIndex after each flip and writes the next notice into the child
 * after the displayed one, reusing up to three TextViews. Each view is tagged with its notice
 * index, which getPosition reads for clicks.
 */
package com.jaltano.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaltano.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import one.big.R;

/**
 * Description：重写ViewFlipper，添加item点击事件和添加文本不同的切换效果
 */

public class ViewFlipperPlush extends ViewFlipper {
    // 动画间隔时间(ms)
    private int flipInterval = 3000;
    // 是否设置默认的动画时间
    private boolean customDuration = false;
    // 切换时动画时间（ms）
    private int animDuration = 1000;
    // 文本字体大小
    private int textSize = 14;
    /**
     * Opaque white unless vfp_f_text_color is set.
     */
    private int textColor = 0xFFFFFFFF;
    private boolean singleLine = false;
    //静止时文本的gravity
    private int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
    // 是否设置了切换的动画样式（先上下，后四个方向）
    private boolean hasAnimType = false;
    // 动画类型
    private int animType = 0;
    // 入场动画
    private int inAnimRes = R.anim.anim_bottom_in;
    // 出场动画
    private int outAnimRes = R.anim.anim_top_out;
    // 文本集合
    private List<? extends NoticeItem> notices = new ArrayList<>();
    // 点击事件
    private OnItemClickListener onItemClickListener;
    // 当前显示的下标
    private int currentIndex;

    /**
     * Set while an in-animation runs; a start seen while it is still set cancels that animation.
     */
    private boolean animating = false;

    public ViewFlipperPlush(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewFlipperPlush, defStyleAttr, 0);
        flipInterval = typedArray.getInteger(R.styleable.ViewFlipperPlush_vfp_d_flip_interval, flipInterval);
        // Animation durations are overridden only when vfp_a_anim_duration is present; otherwise the
        // durations from the animation XML stay.
        customDuration = typedArray.hasValue(R.styleable.ViewFlipperPlush_vfp_a_anim_duration);
        animDuration = typedArray.getInteger(R.styleable.ViewFlipperPlush_vfp_a_anim_duration, animDuration);
        singleLine = typedArray.getBoolean(R.styleable.ViewFlipperPlush_vfp_e_single_line, false);
        if (typedArray.hasValue(R.styleable.ViewFlipperPlush_vfp_g_text_size)) {
            // The dimension arrives in pixels, is truncated to int and converted back to sp,
            // because the views are sized with setTextSize(float), which reads sp.
            textSize = (int) typedArray.getDimension(R.styleable.ViewFlipperPlush_vfp_g_text_size, textSize);
            textSize = AppUtils.pxToSp(context, textSize);
        }
        textColor = typedArray.getColor(R.styleable.ViewFlipperPlush_vfp_f_text_color, textColor);
        // Values other than 0, 1 and 2 leave gravity at its default.
        int gravityType = typedArray.getInt(R.styleable.ViewFlipperPlush_vfp_c_gravity, 0);
        switch (gravityType) {
            case 0:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 1:
                gravity = Gravity.CENTER;
                break;
            case 2:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
        }
        hasAnimType = typedArray.hasValue(R.styleable.ViewFlipperPlush_vfp_b_anim_type);
        animType = typedArray.getInt(R.styleable.ViewFlipperPlush_vfp_b_anim_type, animType);
        if (hasAnimType) {
            // A type outside 0 to 3 keeps the bottom-in, top-out defaults.
            switch (animType) {
                case 0:
                    // 下进上出（默认）
                    inAnimRes = R.anim.anim_bottom_in;
                    outAnimRes = R.anim.anim_top_out;
                    break;
                case 1:
                    // 上进下出
                    inAnimRes = R.anim.anim_top_in;
                    outAnimRes = R.anim.anim_bottom_out;
                    break;
                case 2:
                    // 右进左出
                    inAnimRes = R.anim.anim_right_in;
                    outAnimRes = R.anim.anim_left_out;
                    break;
                case 3:
                    // 左进右出
                    inAnimRes = R.anim.anim_left_in;
                    outAnimRes = R.anim.anim_right_out;
                    break;
            }
        } else {
            inAnimRes = R.anim.anim_bottom_in;
            outAnimRes = R.anim.anim_top_out;
        }

        typedArray.recycle();
        // 设置默认动画间隔时间
        setFlipInterval(flipInterval);
    }

    public void showNotices(List<? extends NoticeItem> notices) {
        showNoticesWithAnims(notices, inAnimRes, outAnimRes);
    }

    public void showNoticesWithAnims(List<? extends NoticeItem> notices, int inAnimRes, int outAnimRes) {
        // Setup reads the first notice, so a list with none returns here and leaves the current
        // views as they are.
        if (AppUtils.isEmptyCollection(notices)) return;
        setNotices(notices);
        postStart(inAnimRes, outAnimRes);
    }

    private void postStart(final int inAnimRes, final int outAnimRes) {
        // Setup is deferred to the view's message queue, so it runs on the UI thread and reads the
        // notices field as it stands then.
        post(() -> runSetup(inAnimRes, outAnimRes));
    }

    /**
     * 动画执行
     *
     * @param inAnimRes  进入的动画ID
     * @param outAnimRes 出去的动画ID
     */
    private void runSetup(int inAnimRes, int outAnimRes) {
        setupFlipper(inAnimRes, outAnimRes);
    }

    private void setupFlipper(int inAnimRes, int outAnimRes) {
        // 首先移除所有需要切换的字段
        removeAllViews();

        // 移除ViewFlipper动画
        clearAnimation();

        // Reset before the first view is made, so that view is tagged 0.
        currentIndex = 0;
        // 添加需要进行切换的字段
        addView(createNoticeView(notices.get(0).getText()));

        // Stopping before starting restarts the flip timer. With one notice, flipping stops and
        // the animations are removed, which also skips the listener below.
        if (notices.size() > 1) {
            // 设置动画
            setAnimations(inAnimRes, outAnimRes);
            // 停止切换
            stopFlipping();
            // 开始切换
            startFlipping();
        } else {
            // 停止切换
            stopFlipping();
            setInAnimation((Animation) null);
            setOutAnimation((Animation) null);
        }
        if (getInAnimation() != null) {
            // The flipper plays this same Animation object on each flip, so the listener runs once
            // per flip.
            getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (animating) {
                        animation.cancel();
                    }
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The index wraps: with three notices, 2 becomes 3 and then 0.
                    currentIndex++;
                    if (currentIndex >= notices.size()) {
                        currentIndex = 0;
                    }
                    final TextView textView = createNoticeView(notices.get(currentIndex).getText());
                    // A reused child already has a parent and only gets new text; a new one is
                    // added as the next child.
                    if (textView.getParent() == null) {
                        addView(textView);
                    }
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * 创建文本字段视图的方法
     *
     * @param text 字段文本
     * @return 新创建的字段视图
     */
    private TextView createNoticeView(String text) {
        // Takes the child after the displayed one, modulo 3, and makes a new TextView only when
        // none is there; after removeAllViews one is always made. Showing child 2 of three, child
        // 0 is reused.
        TextView textView = (TextView) getChildAt((getDisplayedChild() + 1) % 3);
        if (textView == null) {
            textView = new TextView(getContext());
            textView.setGravity(gravity);
            textView.setTextColor(textColor);
            textView.setTextSize(textSize);
            textView.setIncludeFontPadding(false);
            textView.setSingleLine(singleLine);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        textView.setOnClickListener(this::onViewClicked);
        textView.setText(text);
        // The tag is the index of the notice whose text this view holds.
        textView.setTag(currentIndex);
        return textView;
    }

    private void onViewClicked(View v) {
        // Reports the notice index read from the displayed view's tag, together with the clicked
        // TextView.
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(getPosition(), (TextView) v);
    }

    /**
     * Every child made by createNoticeView carries an Integer tag.
     */
    public int getPosition() {
        return (Integer) getCurrentView().getTag();
    }

    public List<? extends NoticeItem> getNotices() {
        return notices;
    }

    public void setNotices(List<? extends NoticeItem> notices) {
        this.notices = notices;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 设置动画
     *
     * @param inAnimRes  动画入场资源ID
     * @param outAnimRes 动画出场资源ID
     */
    private void setAnimations(int inAnimRes, int outAnimRes) {
        // 入场动画
        Animation inAnim = AnimationUtils.loadAnimation(getContext(), inAnimRes);
        if (customDuration) inAnim.setDuration(animDuration);
        setInAnimation(inAnim);

        // 出场动画
        Animation outAnim = AnimationUtils.loadAnimation(getContext(), outAnimRes);
        if (customDuration) outAnim.setDuration(animDuration);
        setOutAnimation(outAnim);
    }

    /**
     * Description：动画点击接口
     */
    public interface OnItemClickListener {
        /**
         * index is the notice position taken from the displayed view's tag.
         */
        void onItemClick(int index, TextView textView);
    }

    /**
     * Description：数据实体
     */
    public interface NoticeItem {
        /**
         * Text shown in the notice's TextView.
         */
        String getText();
    }
}
