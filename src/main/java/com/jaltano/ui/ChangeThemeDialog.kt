/*
 * Asks the user to confirm a theme change; on confirm it switches the theme and shares a
 * screenshot of the main drawer. onCreate binds both buttons and sizes the window. onShareClick
 * dismisses, toggles the theme through AppTheme.manager and stores false under
 * "change_theme_show_drawer". It then draws the drawer into a bitmap on a later main-thread turn
 * and hands it to ThemeScreenshotHolder.
 */
package com.jaltano.ui

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.MainActivity
import one.big.R.id as ViewIds
import com.jaltano.activity.BaseActivity
import com.jaltano.app.AppTheme
import com.jaltano.util.ThemeScreenshotHolder
import com.jaltano.util.screenWidth
import one.big.R
import com.orhanobut.hawk.Hawk

class ChangeThemeDialog(val act: BaseActivity) : Dialog(act, R.style.PXNFormDialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.view_change_theme_dialog, null, false)
        setContentView(view)
        setCanceledOnTouchOutside(false)

        // 85% of the screen width, truncated toward zero; e.g. 1080 px gives 918 px.
        val width = (screenWidth * 0.85f).toInt()
        val share = findViewById<DittoTextView>(ViewIds.changeThemeConfirm)
        share.setOnClickListener { onShareClick(it) }
        findViewById<TextView>(ViewIds.changeThemeCancel).setOnClickListener { onCancelClick(it) }
        // The attributes are read, edited and assigned back so the new width and height take
        // effect.
        val lp = window!!.attributes
        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window!!.attributes = lp
    }


    private fun onShareClick(view: View) {
        dismiss()
        //切换到选中主题的样式，准备截图分享
        AppTheme.manager.toggleTheme()
        Hawk.put("change_theme_show_drawer", false)

        // Capture the drawer after the theme change has been laid out
        Handler().post {
            // Precondition: the owning activity must be a MainActivity, or this cast throws
            // ClassCastException inside the posted task.
            val drawer = ((act as MainActivity).drawerLayout)
            // The bitmap matches the drawer's current size. Drawing into its canvas copies what
            // the drawer shows. createBitmap throws if either size is zero.
            val mDrawerBitmap = Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888)
            val mDrawerCanvas = Canvas(mDrawerBitmap)
            drawer.draw(mDrawerCanvas)

            ThemeScreenshotHolder.getInstance().share(act, mDrawerBitmap)
        }
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }
}
