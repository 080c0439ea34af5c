/*
 * Base activity that shows or hides a loading dialog whenever its injected BaseViewModel emits a
 * loading event. Observation starts in onCreate and is tied to this activity's lifecycle.
 */
package com.jaltano.base.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.jaltano.base.ui.event.EventObserver
import com.jaltano.dialog.LoadingDialog
import org.koin.android.ext.android.inject

abstract class BaseActivity: AppCompatActivity() {

    /**
     * Resolved from Koin on first use, which happens in onCreate.
     */
    private val viewModel by inject<BaseViewModel>()
    /**
     * Built on the first loading event, so an activity that never loads never creates the dialog.
     */
    private val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // EventObserver consumes each event once, so a value redelivered to a new observer does
        // not show or dismiss the dialog again.
        viewModel.loadingEvents.observe(this, EventObserver { loading ->
            if (loading) {
                loadingDialog.show()
            } else {
                loadingDialog.dismiss()
            }
        })
    }
}
