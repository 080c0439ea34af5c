/*
 * Keeps the indicator TabLayout in step with the account pager and reports each selected page to
 * the activity, whose next reload reopens that page.
 */
package com.jaltano.ui.transfer

import android.view.View
import com.google.android.material.tabs.TabLayout
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation

class TransferAccountPageListener(
    private val activity: TransferAccountActivity,
    tabLayout: View
) : TabLayout.TabLayoutOnPageChangeListener(tabLayout as TabLayout) {

    override fun onPageSelected(position: Int) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this)
        super.onPageSelected(position)
        activity.setPageIndex(position)
        NBSActionInstrumentation.onPageSelectedExit()
    }
}
