/*
 * Shows a drawer-style dialog at the start edge that lists yield products from JaltanoApi. Picking
 * a row passes the row's display name and marketUuid to callBack, and the liq_all view passes two
 * empty strings; either way the dialog then closes. Callers open it through showFor, which stores
 * the current name before showing so the show listener and the adapter can highlight the matching
 * choice. Products are fetched on a show only while the cached list is empty; otherwise the cached
 * rows are redrawn. A pending fetch is disposed when the dialog is dismissed.
 */
package com.jaltano.ui.index

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.model.YieldProduct
import com.jaltano.util.createDividerDecoration
import com.jaltano.util.dpToPx
import com.jaltano.util.getStringRes
import com.jaltano.util.hide
import com.jaltano.util.show
import com.jaltano.util.toObservableOnMain
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R

class LiquiditySelectorDialog(
    val activity: BaseActivity,
    val callBack: (Pair<String, String>) -> Unit
) : Dialog(activity, R.style.PXNFormDialogTheme) {

    /**
     * Set by showFor before each show; when empty, the show listener marks liq_all as selected.
     */
    private var selectedName: String = ""

    /**
     * Kept across shows, so whether it is empty decides whether the show listener fetches again.
     */
    private val items: MutableList<YieldProduct> by lazy { mutableListOf<YieldProduct>() }

    private val adapter: LiquidityAdapter = LiquidityAdapter()

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    private fun setupViews() {
        setContentView(R.layout.dialog_liquidity_selector)

        // Drawer-like panel sliding in from the start edge
        window?.run {
            setGravity(Gravity.START)
            attributes = attributes.apply {
                width = dpToPx(240)
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            setWindowAnimations(R.style.LeftDrawerAnim)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        // Clears the selection
        findViewById<DittoTextView>(R.id.liq_all).setOnClickListener {
            callBack.invoke("" to "")
            dismiss()
        }

        findViewById<RecyclerView>(R.id.liq_rv).run {
            layoutManager = LinearLayoutManager(activity)
            itemAnimator = null
            setHasFixedSize(true)
            addItemDecoration(createDividerDecoration(activity))
            this@LiquiditySelectorDialog.adapter.bindToRecyclerView(this)
        }

        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            adapter.getItem(position)?.run {
                callBack.invoke(getDisplayName() to marketUuid)
            }
            dismiss()
        }

        setOnDismissListener {
            // Stops a fetch still in flight so its handlers do not touch a dismissed dialog.
            disposable?.dispose()
        }

        setOnShowListener {
            // Runs on every show, after showFor has set selectedName, so the highlight follows the
            // latest call.
            findViewById<View>(R.id.liq_all).isSelected = selectedName.isEmpty()
            if (items.isEmpty()) {
                loadLiquidities()
            } else {
                // Redraws cached rows so convert compares them against the new selectedName.
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun showFor(item: String) {
        selectedName = item
        show()
    }

    private fun loadLiquidities() {
        // The API is called on subscription; a null or empty result becomes an error with no
        // message, so the error handler shows the common_try_again text and dismisses.
        disposable = Single.create<List<YieldProduct>> {
            JaltanoApi.getInstance().liquidities.let { liquidities ->
                when {
                    // If the dialog was dismissed during the call, nothing is emitted.
                    it.isDisposed -> return@create
                    liquidities.isNullOrEmpty() -> it.onError(Throwable())
                    else -> it.onSuccess(liquidities)
                }
            }
        }.toObservableOnMain()
            .doOnSubscribe {
                findViewById<ProgressBar>(R.id.liq_pb).show()
                findViewById<View>(R.id.contentLayout).hide()
            }
            .doFinally {
                // Runs after success, error or disposal, so the spinner never stays up.
                findViewById<ProgressBar>(R.id.liq_pb).hide()
            }
            .subscribe(
                {
                    items.run {
                        clear()
                        addAll(it)
                    }
                    if (items.isNotEmpty()) {
                        findViewById<View>(R.id.contentLayout).show()
                    }
                    adapter.setNewData(items)
                },
                {
                    Toast.makeText(
                        activity,
                        it.message ?: getStringRes(R.string.common_try_again),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    // Dismissing here also runs the dismiss listener, which disposes this
                    // subscription.
                    dismiss()
                }
            )
    }

    private inner class LiquidityAdapter :
        BaseQuickAdapter<YieldProduct, BaseViewHolder>(R.layout.item_single_tv) {

        override fun convert(helper: BaseViewHolder, item: YieldProduct) {
            // Matching is by display name, so every product whose name equals selectedName is
            // highlighted.
            helper.setText(R.id.single_tv, item.getDisplayName())
                .getView<View>(R.id.single_tv)
                .isSelected = item.getDisplayName() == selectedName
        }
    }

}
