package com.jaltano.ui.kyc

import android.os.Bundle
import com.jaltano.dialog.LoadingDialog
import com.jaltano.fragment.AbsFragment
import com.jaltano.ui.account.NewKYCActivity

abstract class AbsNewKYCFragment : AbsFragment() {

    protected lateinit var rootActivity: NewKYCActivity
    protected lateinit var loadingDialog: LoadingDialog

    override fun k(savedInstanceState: Bundle?) {
        super.k(savedInstanceState)

        // The result of u() must be a NewKYCActivity, or the cast throws ClassCastException. Both
        // fields throw if read before k runs.
        rootActivity = u() as NewKYCActivity
        loadingDialog = LoadingDialog(u()).apply {
            setCanceledOnTouchOutside(false)
        }
    }
}
