/*
 * Builds a fixed grid of ten quick-entry cells in two rows of five and fills them from a list of
 * entries. The constructor inflates every cell once, puts cells 0–4 in the first row and 5–9 in
 * the second, and gives the background a shadow. After that, updateEntries can be called any
 * number of times. Each call reuses the same holders to rebind icons, badges, titles and click
 * targets, and shows or hides rows and cells to match the list's length.
 */
package com.jaltano.ui.index

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jaltano.activity.BaseActivity
import com.jaltano.model.HomeConfig
import com.jaltano.util.ImageLoader
import com.jaltano.util.ShadowHelper
import com.jaltano.util.hide
import com.jaltano.util.makeInvisible
import com.jaltano.util.dpToPxFloat
import com.jaltano.util.resolveThemeColor
import com.jaltano.util.show
import one.big.R

class QuickEntrySection(
    private val act: BaseActivity,
    mQuickEntryLayout: View
) {

    private val mQuickEntryLayout: View = mQuickEntryLayout

    private val container1: ViewGroup = mQuickEntryLayout.findViewById(R.id.quickEntryContainer1)
    private val container2: ViewGroup = mQuickEntryLayout.findViewById(R.id.quickEntryContainer2)

    private val mBackgroundView: View = mQuickEntryLayout.findViewById(R.id.quickEntryBackgroundView)

    /**
     * Holds all ten cells in creation order, so a holder's index is the index of the entry it
     * shows in updateEntries.
     */
    private val itemHolders: MutableList<EntryHolder> = mutableListOf()

    companion object {}

    init {
        // Each cell has weight 1 and match-parent width, so the five cells of a row share its
        // width equally.
        repeat(10) { index ->
            val view = LayoutInflater.from(act).inflate(R.layout.row_index_quick_entry_item, null)
            itemHolders.add(
                EntryHolder(
                    view = view,
                    imageView = view.findViewById(R.id.imageView),
                    badgeView = view.findViewById(R.id.badgeIv),
                    titleTv = view.findViewById(R.id.titleTv)
                )
            )
            if (index < 5) {
                container1.addView(
                    view,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                )
            } else {
                container2.addView(
                    view,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                )
            }
        }

        // Apply shadow effect to background
        val backgroundColor = act.resolveThemeColor(R.attr.b1_index_button_bg)
        ShadowHelper.applyShadow(
            mBackgroundView,
            backgroundColor,
            dpToPxFloat(6),
            Color.parseColor("#0F000000"),
            dpToPxFloat(6),
            0f,
            dpToPxFloat(2)
        )
    }

    /**
     * Only the first ten entries can be shown, since there are ten holders. For example, 7 entries
     * show both rows, bind cells 0–6 and make cells 7–9 invisible. A null or empty list hides the
     * whole section.
     */
    fun updateEntries(entries: List<HomeConfig.ConfigBundle.QuickEntry>?) {
        if (entries.isNullOrEmpty()) {
            mQuickEntryLayout.hide()
            return
        }
        mQuickEntryLayout.show()
        // The second row is needed only when the entries spill past the first five cells.
        if (entries.size > 5) {
            container1.show()
            container2.show()
        } else {
            container1.show()
            container2.hide()
        }

        itemHolders.forEachIndexed { index, holder ->
            if (index < entries.size) {
                val entry = entries[index]
                ImageLoader.loadImage(act, holder.imageView, entry.iconUrl)
                // Clearing the bitmap stops a reused cell from keeping the badge of an entry it
                // showed in an earlier call.
                if (TextUtils.isEmpty(entry.badgeUrl)) {
                    holder.badgeView.setImageBitmap(null)
                } else {
                    ImageLoader.loadImage(act, holder.badgeView, entry.badgeUrl)
                }
                holder.titleTv.text = entry.title?.trim()

                // The listener is replaced on every call, so a click always navigates with the
                // entry now bound to that cell.
                holder.view.setOnClickListener {
                    QuickEntryNavigator.navigate(act, entry)
                }
                holder.view.show()
            } else {
                holder.view.makeInvisible()
            }
        }
    }

    private class EntryHolder(
        val view: View,
        val imageView: ImageView,
        val badgeView: ImageView,
        val titleTv: TextView
    )
}
