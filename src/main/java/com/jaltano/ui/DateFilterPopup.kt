/*
 * Lets the user pick a date range for a filter, either with one of three presets ending today (7
 * days, 1 month, 3 months) or with a start and end chosen in DateTimePickerDialog. Custom picks
 * pass through updateSelection. It caps the range at 89 whole days by moving whichever end was not
 * just edited, and highlights a preset only when the range matches one and ends today. Confirm
 * hands the caller the start, the end and the preset index (-1 for a custom range), then closes
 * the popup. Construction clicks the 3-month preset, so the popup opens showing that range.
 */
package com.jaltano.ui

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.danielstudio.lib.ditto.DittoTextView
import com.jaltano.activity.BaseActivity
import com.jaltano.util.getDateFormatDash
import com.jaltano.util.minusDays
import one.big.R
import java.util.Calendar
import java.util.Date

class DateFilterPopup constructor(
    val activity: BaseActivity,
    private val onConfirmCallback: (Triple<Date, Date, Int>) -> Unit
) : PopupWindow(activity), View.OnClickListener {

    /**
     * Captured once when the popup is built; every preset and the ends-today check measure from
     * this instant.
     */
    private val today: Date = Date()
    private var startDate: Date
    private var endDate: Date = Date()
    /**
     * True when the end date was the last one picked; decides which end the 89-day cap moves.
     */
    private var endSelected = false;

    private val filterStart: TextView
    private val filterEnd: TextView
    private val filterReset: View
    private val filterConfirm: View
    private val filterViews: List<View>
    /**
     * 0, 1 or 2 for the presets in filterViews order, or -1 after a custom pick that matches none.
     */
    private var selectedIndex = 2

    init {
        startDate = endDate.minusDays(89)
        val view = View.inflate(activity, R.layout.view_liq_filter, null)
        contentView = view
        isTouchable = true
        isFocusable = true
        isOutsideTouchable = true
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Clicks on the dimmed root, outside the inner clickable views, close the popup without
        // confirming.
        view.setOnClickListener(::onCancelClick)
        setBackgroundDrawable(ColorDrawable(0x80000000.toInt()))

        val filter7days = view.findViewById<DittoTextView>(R.id.filter_7days)
        val filter1month = view.findViewById<DittoTextView>(R.id.filter_1month)
        val filter3months = view.findViewById<DittoTextView>(R.id.filter_3months)
        filterStart = view.findViewById<TextView>(R.id.filter_start)
        filterEnd = view.findViewById<TextView>(R.id.filter_end)
        filterReset = view.findViewById<View>(R.id.filter_reset)
        filterConfirm = view.findViewById<View>(R.id.filter_confirm)

        filterReset.setOnClickListener(this)
        filterConfirm.setOnClickListener(this)

        filterViews = listOf(filter7days, filter1month, filter3months)
        filterViews.forEach {
            it.setOnClickListener(this)
        }

        filterStart.setOnClickListener(this)
        filterEnd.setOnClickListener(this)

        filterViews.last().callOnClick()
        updateDateLabels()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    private fun updateDateLabels() {
        filterStart.text = getDateFormatDash().format(startDate)
        filterEnd.text = getDateFormatDash().format(endDate)
    }

    private fun updateSelection() {
        selectedIndex = -1
        filterViews.forEach { view -> view.isSelected = false }

        val calendar = Calendar.getInstance()
        calendar.time = endDate
        val end = calendar.timeInMillis
        calendar.clear()
        calendar.time = startDate
        val start = calendar.timeInMillis
        // Whole days by integer division, so a gap of 6 days and 23 hours counts as 6 and still
        // matches the 7-day preset.
        val days = ((end - start) / 3600 / 1000) / 24
        // E.g. picking an end 120 days after the start, with endSelected true, pulls the start to
        // 89 days before that end.
        if (days > 89) {
            if (endSelected) {
                startDate = endDate.minusDays(89)
            } else {
                // a negative count moves the date forward
                endDate = startDate.minusDays(-89)
            }
        }
        // Comparing formatted dates checks for the same calendar day and ignores the time of day.
        if (getDateFormatDash().format(endDate) == getDateFormatDash().format(today)) {
            if (days == 6L) {
                selectedIndex = 0
            } else if (days == 29L) {
                selectedIndex = 1
            } else if (days == 89L) {
                selectedIndex = 2
            }

            filterViews.getOrNull(selectedIndex)?.isSelected = true
        }
    }


    override fun onClick(v: View) {
        if (filterViews.contains(v)) {
            filterViews.forEachIndexed { index, view ->
                if (view == v) {
                    selectedIndex = index
                    endDate = today
                    // Offsets of 6, 29 and 89 days give ranges of 7, 30 and 90 calendar days,
                    // counting both ends.
                    startDate = endDate.minusDays(
                        when (index) {
                            0 -> 6
                            1 -> 29
                            2 -> 89
                            else -> 89
                        }
                    )
                    updateDateLabels()
                }
                view.isSelected = view == v
            }
        } else if (v == filterStart) {
            DateTimePickerDialog(activity, R.string.str_start_time, startDate) { date ->
                if (date.after(endDate)) {
                    activity.showErrorMessageRes(R.string.error_start_time_after_end_time, 1)
                } else {
                    endSelected = false
                    startDate = date
                    updateSelection()
                    updateDateLabels()
                }
                true
            }.show()
        } else if (v == filterEnd) {
            DateTimePickerDialog(activity, R.string.str_end_time, endDate) { date ->
                if (date.before(startDate)) {
                    activity.showErrorMessageRes(R.string.error_end_time_before_start_time, 1)
                } else {
                    endSelected = true
                    endDate = date
                    updateSelection()
                    updateDateLabels()
                }
                true
            }.show()
        } else if (v == filterReset) {
            // Reset reuses the preset click path, restoring the 3-month range ending today and its
            // highlight.
            filterViews.last().callOnClick()
        } else if (v == filterConfirm) {
            onConfirmCallback.invoke(Triple(startDate, endDate, selectedIndex))
            dismiss()
        }
    }


    fun showBelow(anchor: View) {

        // On API 24 and above the height is set to the space below the anchor; e.g. a 1920-pixel
        // screen with the anchor's bottom at 400 gives 1520.
        if (Build.VERSION.SDK_INT >= 24) {
            val rect = Rect()
            anchor.getGlobalVisibleRect(rect)
            height =
                anchor.resources.displayMetrics.heightPixels - rect.bottom
        }
        showAsDropDown(anchor)
    }
}
