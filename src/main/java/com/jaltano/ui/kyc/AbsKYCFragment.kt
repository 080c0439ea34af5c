/*
 * Base for KYC fragments hosted by KYCActivity. After the activity is created, it stores the host
 * and a loading dialog that outside taps cannot cancel; any other host fails the cast.
 */
package com.jaltano.ui.kyc

import android.os.Bundle
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.ui.account.KYCActivity

abstract class AbsKYCFragment : AbsFragment() {

    protected lateinit var rootActivity: KYCActivity
    protected lateinit var loadingDialog: LoadingDialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        rootActivity = requireActivity() as KYCActivity
        loadingDialog = LoadingDialog(requireActivity()).apply {
            setCanceledOnTouchOutside(false)
        }
    }
}
