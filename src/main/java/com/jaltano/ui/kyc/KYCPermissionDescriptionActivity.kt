/*
 * Displays the activity_kyc_permission_description layout with a themed back arrow; tapping the
 * arrow finishes the activity.
 */
package com.jaltano.ui.kyc

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils
import one.big.R

class KYCPermissionDescriptionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kyc_permission_description)
        // also returns the ImageView, so the click listener attaches to the same arrow whose icon
        // was just set.
        findViewById<ImageView>(R.id.backButton).also {
            it.setImageDrawable(
                AppUtils.themedIcon(
                    this,
                    R.drawable.ic_back_arrow_left_white
                )
            )
        }.setOnClickListener(this::onBackClick)

    }


    private fun onBackClick(ignored: View) {
        finish()
    }
}
