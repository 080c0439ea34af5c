/*
 * Base for the advanced KYC step fragments. Once the activity exists, it keeps the host as
 * AdvKYCActivity and creates a loading dialog that ignores outside taps; any other host fails the
 * cast.
 */
package com.jaltano.ui.kyc

import android.os.Bundle
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment

abstract class AbsAdvKYCFragment : AbsFragment() {

    protected lateinit var rootActivity: AdvKYCActivity
    protected lateinit var loadingDialog: LoadingDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rootActivity = requireActivity() as AdvKYCActivity
        loadingDialog = LoadingDialog(requireActivity()).apply {
            setCanceledOnTouchOutside(false)
        }
    }
}
