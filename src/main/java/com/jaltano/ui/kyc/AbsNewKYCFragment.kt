package com.jaltano.ui.kyc

import android.os.Bundle
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.ui.account.NewKYCActivity

abstract class AbsNewKYCFragment : AbsFragment() {

    protected lateinit var rootActivity: NewKYCActivity
    protected lateinit var loadingDialog: LoadingDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The result of u() must be a NewKYCActivity, or the cast throws ClassCastException. Both
        // fields throw if read before k runs.
        rootActivity = requireActivity() as NewKYCActivity
        loadingDialog = LoadingDialog(requireActivity()).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    /** Whether this step is the one shown by the host activity. */
    fun isCurrentStep(): Boolean = isAdded && !isHidden

    /** Called when the host activity shows (true) or hides (false) this step. */
    open fun onVisibilityChanged(visible: Boolean) {}

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onVisibilityChanged(!hidden)
    }
}
