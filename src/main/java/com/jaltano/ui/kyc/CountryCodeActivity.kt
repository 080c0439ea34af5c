/*
 * Shows a searchable list of countries parsed from the bundled country.json asset and returns the
 * tapped one to the caller with RESULT_OK. Each keystroke in the search field replaces the adapter
 * data with a filtered copy of countries, and a tap reads its row from that current adapter data.
 * useChineseName takes precedence over koreanLocale, and together they pick the language for
 * searching, for row text and for the returned name.
 */
package com.jaltano.ui.kyc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.PlaceholderStringList
import one.big.R
import java.io.InputStreamReader

class CountryCodeActivity : BaseActivity() {

    /**
     * Holds the full parsed list minus the excluded entries and is not changed after onCreate, so
     * each search filters from the complete set.
     */
    private lateinit var countries: MutableList<Country>

    /**
     * Computed once, on first use, from the saved language; it is only consulted when
     * useChineseName is false.
     */
    private val koreanLocale by lazy { checkKoreanLocale() }

    private fun checkKoreanLocale(): Boolean {
        return LanguageUtils.getSavedLanguage(this) == "ko-KR"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nation_code)
        countries = mutableListOf()
        val open = assets.open("country.json")
        val line = InputStreamReader(open, Charsets.UTF_8)
        countries.addAll(Gson().fromJson(line, object : TypeToken<List<Country>>() {}.type))
        // Drop every country whose Chinese name is in the excluded list
        for (name in PlaceholderStringList.items) {
            // find returns only the first match, so if a name appears twice in the asset, only one
            // of those entries is removed.
            val find = countries.find { it.chineseName == name }
            if (find != null) {
                countries.remove(find)
            }
        }
        open.close()

        // This must be set before the adapter binds rows or the watcher filters, because both of
        // them read it.
        useChineseName = LanguageUtils.isDefaultLocale()
        findViewById<ImageView>(R.id.backButton).also {
            it.setImageDrawable(
                AppUtils.themedIcon(
                    this,
                    R.drawable.ic_back_arrow_left_white
                )
            )
        }.setOnClickListener(this::onBackClick)
        findViewById<EditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // An empty key matches every country, since contains("") is true, so clearing the
                // field restores the full list.
                val key = s.toString()
                (findViewById<RecyclerView>(R.id.recyclerView).adapter as NationCodeAdapter).setNewData(
                    countries.filter {
                        // Chinese and Korean matches are case-sensitive, while English ones ignore
                        // case, so "fra" matches a name such as France; a null name is treated as
                        // empty.
                        if (useChineseName) it.chineseName.orEmpty().contains(key)
                        else if (koreanLocale) it.koreanName.orEmpty().contains(key)
                        else it.name.orEmpty().contains(key, ignoreCase = true)
                    })
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(it.context)
            val adapter = NationCodeAdapter()
            adapter.setOnItemClickListener { adapter, view, position ->
                onCountryItemClick(
                    adapter,
                    view,
                    position
                )
            }
            it.adapter = adapter
        }
        (findViewById<RecyclerView>(R.id.recyclerView).adapter as NationCodeAdapter).setNewData(countries)

    }

    private fun onBackClick(ignored: View) {
        finish()
    }

    private fun onCountryItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // adapter.data is the filtered list on screen, so position indexes the visible rows, not
        // countries.
        val country = adapter.data[position] as Country
        // Returns the alpha-3 code under "code" and, under "name", the name in the language the
        // list displayed.
        setResult(
            Activity.RESULT_OK, Intent()
                .putExtra("code", country.alpha3Code)
                .putExtra(
                    "name", if (useChineseName)
                        country.chineseName
                    else if (koreanLocale)
                        country.koreanName
                    else
                        country.name
                )
        )
        finish()
    }

    private var useChineseName: Boolean = false

    /**
     * Gson fills these fields by the JSON keys in the annotations, and any key missing from an
     * entry leaves its field null.
     */
    private class Country {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("cn")
        var chineseName: String? = null

        @SerializedName("kr")
        var koreanName: String? = null

        @SerializedName("alpha-3")
        var alpha3Code: String? = null
    }

    private inner class NationCodeAdapter :
        BaseQuickAdapter<Country, BaseViewHolder>(R.layout.row_nation_code) {
        override fun convert(helper: BaseViewHolder, item: Country) {
            helper.bindItem(item)
        }

        /**
         * Localized rows show the localized name followed by the English name in parentheses;
         * otherwise only the English name is shown.
         */
        fun BaseViewHolder.bindItem(item: Country) {
            setText(
                R.id.title, if (useChineseName)
                    "${item.chineseName}(${item.name})"
                else if (koreanLocale)
                    "${item.koreanName}(${item.name})"
                else
                    item.name
            )
        }
    }
}
