/*
 * Shows an app update prompt, 76% of the screen wide, with a header image, the update text and a
 * confirm button that starts an APK download. Unless the update is forced, it also shows a cancel
 * button and a skip-this-version check box. The forceUpdate flag decides three things: whether
 * back can dismiss the dialog, which controls are visible, and whether confirm closes it. A
 * dismiss listener saves the version code when the skip box is checked.
 */
package com.jaltano.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import com.orhanobut.hawk.Hawk
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.manager.ApkDownloader
import com.jaltano.util.AppUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.dpToPxF
import com.jaltano.util.getScreenWidth
import com.jaltano.util.dpToPxFloat
import kotlinx.android.synthetic.main.view_app_update.*
import one.big.R

class AppUpdateDialog(
    val activity: BaseActivity,
    private val updateText: String,
    val updateLink: String,
    val versionName: String,
    val versionCode: Int,
    val forceUpdate: Boolean
) :
    Dialog(activity, R.style.PXNFormDialogTheme) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.view_app_update, null, false)
        setContentView(view)
        // Touching outside never closes the dialog, and back-press cancel works only when the
        // update is not forced.
        setCanceledOnTouchOutside(false)
        setCancelable(!forceUpdate)

        val screenWidth = getScreenWidth()
        // For example, a 1080 px wide screen gives 0.76 * 1080 = 820.8, which truncates to 820 px.
        // The same value sets the window width and the header height.
        val dialogWidth = (0.76f * screenWidth).toInt()

        if (AppTheme.manager.getCurrentTheme() == AppTheme.ThemeMode.LIGHT) {
            // Only the light theme swaps the header image; other themes keep the image from the
            // layout.
            imageAppUpdateHeader.setImageDrawable(context.getDrawable(R.drawable.ic_app_update_header_purple))
        }

        // Keep the header image at its 288:131 aspect ratio
        imageAppUpdateHeader.let {
            val lp = it.layoutParams
            // With an 820 px width, 820 * 131 / 288 ≈ 372.98, which truncates to 372 px.
            lp.height = (dialogWidth * 131f / 288f).toInt()
            it.layoutParams = lp
        }

        linearLayoutAppUpdateBody.let {
            val backgroundDrawable = GradientDrawable()
            backgroundDrawable.setColor(ColorStateList.valueOf(Color.WHITE))
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the top corners under the header stay square and only the bottom corners get the 6
            // dp rounding.
            backgroundDrawable.cornerRadii = floatArrayOf(
                0f, 0f, 0f, 0f,
                6.dpToPxF(), 6.dpToPxF(), 6.dpToPxF(), 6.dpToPxF()
            )
            it.background = backgroundDrawable
        }

        textViewAppUpdateText.text = updateText

        // Tapping anywhere on the skip row flips the check box, not just the box itself.
        linearLayoutAppUpdateSkipVersion.setOnClickListener {
            checkBoxAppUpdateSkipVersion.toggle()
        }

        textViewAppUpdateCancel.let {
            val backgroundDrawable = GradientDrawable()
            backgroundDrawable.setColor(ColorStateList.valueOf(Color.parseColor("#EEF2F6")))
            backgroundDrawable.cornerRadius = 3.dpToPxFloat()
            it.background = backgroundDrawable

            it.setOnClickListener {
                dismiss()
            }
        }

        textViewAppUpdateConfirm.let {
            val backgroundDrawable = GradientDrawable()
            backgroundDrawable.setColor(ColorStateList.valueOf(AppUtils.resolveThemeColor(it.context, R.attr.b1_blue)))
            backgroundDrawable.cornerRadius = 3.dpToPxFloat()
            it.background = backgroundDrawable

            it.setOnClickListener {
                // The version code is passed as a string. On a forced update the dialog stays open
                // after the download starts, and it cannot be cancelled either.
                ApkDownloader.download(updateLink, versionName, versionCode.toString())
                Toast.makeText(activity, R.string.str_app_update_start, Toast.LENGTH_SHORT).show()
                if (!forceUpdate) {
                    dismiss()
                }
            }
        }

        if (forceUpdate) {
            linearLayoutAppUpdateSkipVersion.visibility = View.GONE
            textViewAppUpdateCancel.visibility = View.GONE
            viewAppUpdateVerticalDivide.visibility = View.GONE
        } else {
            linearLayoutAppUpdateSkipVersion.visibility = View.VISIBLE
            textViewAppUpdateCancel.visibility = View.VISIBLE
            viewAppUpdateVerticalDivide.visibility = View.VISIBLE
        }

        window!!.apply {
            attributes = attributes.apply {
                // The window uses the 76% width computed above, and its height follows the
                // content. The !! throws if the dialog has no window.
                width = dialogWidth
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }

        // Remember the skipped version so this update is not offered again
        setOnDismissListener {
            // This runs on every dismissal, whether from cancel, confirm or back, so a checked box
            // is saved by any of them. On a forced update the skip row is hidden.
            if (checkBoxAppUpdateSkipVersion.isChecked) {
                Hawk.put("skip_version", versionCode)
            }
        }
    }
}
