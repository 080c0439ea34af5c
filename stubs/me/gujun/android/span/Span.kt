/*
 * Stand-in for the "span" Kotlin DSL by Jun Gu (me.gujun.android:span), which no registry serves:
 * a SpannableStringBuilder whose properties (typeface, colours, size, decoration, onClick) become
 * spans over its text; children are added with span {}, image() and +"text".
 */
@file:JvmName("SpanKt")
package me.gujun.android.span

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.annotation.ColorInt

class Span(val parent: Span? = null) : SpannableStringBuilder() {

    var text: CharSequence = ""

    @ColorInt
    var textColor: Int? = parent?.textColor

    @ColorInt
    var backgroundColor: Int? = parent?.backgroundColor

    /** Text size in pixels. */
    var textSize: Int? = parent?.textSize

    var typeface: Typeface? = parent?.typeface

    /** "normal", "bold", "italic" or "bold_italic". */
    var textStyle: String? = parent?.textStyle

    /** "none", "underline" or "line-through". */
    var textDecoration: String? = parent?.textDecoration

    var onClick: (() -> Unit)? = null

    internal val extraSpans = ArrayList<Any>()

    private fun buildSpans(): List<Any> {
        val spans = ArrayList<Any>()
        textColor?.let { spans.add(ForegroundColorSpan(it)) }
        backgroundColor?.let { spans.add(BackgroundColorSpan(it)) }
        textSize?.let { spans.add(AbsoluteSizeSpan(it)) }
        typeface?.let { spans.add(CustomTypefaceSpan(it)) }
        when (textStyle) {
            "bold" -> spans.add(StyleSpan(Typeface.BOLD))
            "italic" -> spans.add(StyleSpan(Typeface.ITALIC))
            "bold_italic" -> spans.add(StyleSpan(Typeface.BOLD_ITALIC))
        }
        when (textDecoration) {
            "underline" -> spans.add(UnderlineSpan())
            "line-through" -> spans.add(StrikethroughSpan())
        }
        onClick?.let { click ->
            spans.add(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    click()
                }

                override fun updateDrawState(ds: TextPaint) {
                    // colour and underline come from textColor / textDecoration only
                }
            })
        }
        spans.addAll(extraSpans)
        return spans
    }

    /** Appends the text and lays this span's styles over the whole of it. */
    fun build(): Span {
        if (text.isNotEmpty()) {
            append(text)
        }
        val spans = buildSpans()
        if (length > 0) {
            spans.forEach { setSpan(it, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        return this
    }

    operator fun CharSequence.unaryPlus(): CharSequence {
        return append(Span(parent = this@Span).apply {
            text = this@unaryPlus
            build()
        })
    }

    operator fun Span.plus(other: CharSequence): CharSequence {
        return append(Span(parent = this).apply {
            text = other
            build()
        })
    }
}

private class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}

fun span(init: Span.() -> Unit): Span = Span().apply {
    init()
}

fun span(text: CharSequence, init: Span.() -> Unit = {}): Span = Span().apply {
    this.text = text
    init()
    build()
}

fun Span.span(init: Span.() -> Unit = {}): Span {
    val child = Span(parent = this).apply {
        init()
        build()
    }
    append(child)
    return this
}

fun Span.span(text: CharSequence, init: Span.() -> Unit = {}): Span {
    val child = Span(parent = this).apply {
        this.text = text
        init()
        build()
    }
    append(child)
    return this
}

/** Appends the drawable as an image (aligned "bottom" or "baseline"). */
fun Span.image(drawable: Drawable, alignment: String = "bottom", init: Span.() -> Unit = {}): Span {
    if (drawable.bounds.isEmpty) {
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    }
    val child = Span(parent = this).apply {
        text = " "
        extraSpans.add(
            ImageSpan(drawable, if (alignment == "baseline") ImageSpan.ALIGN_BASELINE else ImageSpan.ALIGN_BOTTOM)
        )
        init()
        build()
    }
    append(child)
    return this
}
