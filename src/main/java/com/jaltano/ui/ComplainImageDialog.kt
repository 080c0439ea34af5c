/*
 * Shows a bottom sheet with take-photo and open-album options, plus a third button that only
 * closes it. The inflated root gets a background in the theme's b1_background color with rounded
 * top corners. Here firstAction and secondAction run before the dialog dismisses, the reverse of
 * the order in the other choice dialogs.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import kotlinx.android.synthetic.main.view_complain_image_dialog.*
import one.big.R
import com.jaltano.util.dpToPxF

class ComplainImageDialog(context: Context) : Dialog(context, R.style.PXNFormDialogTheme) {

    var firstAction: (() -> Unit)? = null

    var secondAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.view_complain_image_dialog, null, false)

        view.background = GradientDrawable().apply {
            setColor(
                ColorStateList.valueOf(
                    AppUtils.resolveThemeColor(
                        view.context,
                        R.attr.b1_background
                    )
                )
            )
            // Pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners
            // are rounded by 6 dp, which suits a sheet at the bottom of the screen.
            cornerRadii = floatArrayOf(
                6.dpToPxF(), 6.dpToPxF(), 6.dpToPxF(), 6.dpToPxF(),
                0f, 0f, 0f, 0f
            )
        }

        setContentView(view)

        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

        textViewAssetTakePhoto.setOnClickListener {
            firstAction?.invoke()
            dismiss()
        }

        textViewAssetOpenAlbum.setOnClickListener {
            secondAction?.invoke()
            dismiss()
        }

        // Retake only closes the dialog; neither action is invoked.
        textViewAssetRetakePhoto.setOnClickListener {
            dismiss()
        }
    }
}
