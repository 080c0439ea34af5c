/*
 * Starts the concept rank and concept detail screens, packing the values each one needs into
 * intent extras under fixed string keys.
 */
package com.jaltano.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.jaltano.model.AssetDetail
import com.jaltano.model.Concept
import com.jaltano.ui.index.ConceptDetailActivity
import com.jaltano.ui.index.ConceptRankActivity

object ConceptNavigator {
    fun openConceptRank(act: Activity, rankType: Int) {
        val i = Intent(act, ConceptRankActivity::class.java)
        i.putExtra("rankType", rankType)
        act.startActivity(i)
    }

    fun openConceptDetail(act: Context, concept: Concept, assets: List<AssetDetail>) {
        val i = Intent(act, ConceptDetailActivity::class.java)
        i.putExtra("concept", concept)
        // Copied into an ArrayList because the extra needs a serializable list type, which the
        // List interface is not.
        i.putExtra("assets", ArrayList(assets))
        act.startActivity(i)
    }
}
