/*
 * Stand-in for Anko 0.10.8 (org.jetbrains.anko, anko-sdk27 / anko-commons), which no registry
 * serves: the write-only view properties this project sets (textResource, textColor, ...) and
 * the padding and RelativeLayout helpers.
 */
@file:JvmName("Sdk27PropertiesKt")
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.internals.AnkoInternals.NO_GETTER
import kotlin.DeprecationLevel.ERROR

var View.backgroundColor: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setBackgroundResource(v)

var View.backgroundDrawable: Drawable?
    inline get() = background
    set(value) {
        background = value
    }

var TextView.textColor: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setTextColor(v)

var TextView.textColorResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setTextColor(context.resources.getColor(v, context.theme))

var TextView.textResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setText(v)

var TextView.hintResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setHint(v)

var TextView.hintTextColor: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setHintTextColor(v)

var ImageView.imageResource: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(v) = setImageResource(v)

var View.horizontalPadding: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(value) = setPadding(value, paddingTop, value, paddingBottom)

var View.verticalPadding: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(value) = setPadding(paddingLeft, value, paddingRight, value)

var View.leftPadding: Int
    inline get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    inline get() = paddingTop
    set(value) = setPadding(paddingLeft, value, paddingRight, paddingBottom)

var View.bottomPadding: Int
    inline get() = paddingBottom
    set(value) = setPadding(paddingLeft, paddingTop, paddingRight, value)

var View.rightPadding: Int
    inline get() = paddingRight
    set(value) = setPadding(paddingLeft, paddingTop, value, paddingBottom)

var View.padding: Int
    @Deprecated(NO_GETTER, level = ERROR) get() = AnkoInternals.noGetter()
    set(value) = setPadding(value, value, value, value)

fun RelativeLayout.LayoutParams.rightOf(view: View) {
    val id = view.id
    if (id == View.NO_ID) throw AnkoException("Id is not set for $view")
    addRule(RelativeLayout.RIGHT_OF, id)
}

fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)

fun RelativeLayout.LayoutParams.leftOf(view: View) {
    val id = view.id
    if (id == View.NO_ID) throw AnkoException("Id is not set for $view")
    addRule(RelativeLayout.LEFT_OF, id)
}

fun RelativeLayout.LayoutParams.leftOf(id: Int) = addRule(RelativeLayout.LEFT_OF, id)

fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
