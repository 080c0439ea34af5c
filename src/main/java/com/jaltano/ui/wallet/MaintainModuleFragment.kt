/*
 * Shows a fixed layout only: onActivityCreated just calls the superclass, and refresh does nothing
 * for Refreshable callers.
 */
package com.jaltano.ui.wallet

import android.os.Bundle
import com.jaltano.fragment.AbsFragment
import one.big.R

class MaintainModuleFragment : AbsFragment(), Refreshable {

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

    }



    override fun getLayoutId(): Int {
        return R.layout.fragment_maintain_module
    }

    override fun refresh() {

    }


}
