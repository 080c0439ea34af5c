/*
 * Gives account screens a shared shell: onCreate sets a common layout with a close button and
 * header text, then inflates the subclass's getLayoutId layout into its container. Subclasses may
 * override beforeSetContentView and use headerText and the action listener methods to drive the
 * header. The activity registers with the default EventBus in onCreate and unregisters in
 * onDestroy. It also holds a loading dialog that outside touches cannot close, for subclasses to
 * use.
 */
package com.jaltano.ui.account

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.jaltano.activity.BaseActivity
import com.jaltano.dialog.LoadingDialog
import com.jaltano.util.setTintedImage
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class AccountBaseActivity : BaseActivity() {

    protected lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs between super.onCreate and setContentView, so an override acts before any view of
        // this screen exists.
        beforeSetContentView()
        setContentView(R.layout.view_account_base)
        EventBus.getDefault().register(this)

        loadingDialog = LoadingDialog(this).apply {
            setCanceledOnTouchOutside(false)
        }
        findViewById<ImageView>(R.id.iv_account_close).setTintedImage(R.drawable.ic_close_normal, R.color.black)
        findViewById<ImageView>(R.id.iv_account_close).setOnClickListener { finish() }

        // The layout id from getLayoutId is inflated into the shared container.
        layoutInflater.inflate(getLayoutId(), findViewById<FrameLayout>(R.id.container_account_base), true)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEvent(fake: String) {}
    abstract fun getLayoutId(): Int
    var headerText: String
        get() = findViewById<TextView>(R.id.tv_account_header_text).text.toString()
        set(text) {
            findViewById<TextView>(R.id.tv_account_header_text).text = text
        }

    /**
     * Attaches to the same header text view that headerText reads and writes, so tapping the
     * header text fires the listener.
     */
    fun setActionClickListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_account_header_text).setOnClickListener(listener)
    }

    fun actionClickListener(listener: (View) -> Unit) {
        setActionClickListener(View.OnClickListener(listener))
    }

    protected open fun beforeSetContentView() {}
}
