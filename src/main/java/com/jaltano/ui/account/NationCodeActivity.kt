/*
 * Lets the user pick a country calling code from a list read out of an assets JSON file, and
 * returns the choice to the caller in the "nation_code" result extra. onCreate loads the entries,
 * drops placeholder names, moves a fixed set of nations to the top, works out a fallback code from
 * the saved language, and gives the list to a RecyclerView adapter. Typing in the search field
 * rebuilds a filtered list in the display language. Tapping a row or going back ends the activity
 * with RESULT_OK.
 */
package com.jaltano.ui.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.jaltano.activity.BaseActivity
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.PlaceholderStringList
import kotlinx.android.synthetic.main.activity_nation_code.*
import one.big.R

class NationCodeActivity : BaseActivity() {
    /**
     * Matched against countryNameCn. Array order becomes the order of the top rows, and its size
     * marks where the tag row appears in the adapter.
     */
    private val priorityNations = arrayOf(
        "美国",
        "英国",
        "韩国",
        "印度尼西亚",
        "土耳其",
        "越南"
    )
    /**
     * Lazy, so the saved language is read once, on first use. A language change after that is not
     * seen by this activity.
     */
    private val koreanLocaleCheck by lazy { LanguageUtils.getSavedLanguage(this@NationCodeActivity) == "ko-KR" }

    private val nationCodeByLocale = mapOf(
        "zh-CN" to "86",
        "ko-KR" to "82",
        "id-ID" to "62",
        "vi-VN" to "84",
        "tr-TR" to "90",
    )

    /**
     * Holds the full list after onCreate trims and reorders it. Search filters from it and never
     * changes it.
     */
    private lateinit var nationCodes: ArrayList<NationCode>
    private var isChineseLocale = false

    //韩语环境
    private fun isKoreanLocale(): Boolean {
        return koreanLocaleCheck
    }

    private lateinit var defaultNationCode: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nation_code)
        val inputStream = assets.open("nation_code.json")
        nationCodes = Gson().fromJson(inputStream.reader(), object : TypeToken<List<NationCode>>() {}.type)
        inputStream.close()

        // For each placeholder name, only the first nation with that Chinese name is removed. A
        // duplicate entry would stay in the list.
        placeholderList@ for (i in PlaceholderStringList.items) {
            val placeholder = nationCodes.find { it.countryNameCn == i } ?: continue@placeholderList
            nationCodes.remove(placeholder)
        }

        //判断国际化
        isChineseLocale = LanguageUtils.isDefaultLocale()
        // A true "nationCode" extra forces "7". Otherwise the saved language picks the code, for
        // example "vi-VN" gives "84", and any unmapped or missing language falls back to "1".
        defaultNationCode = if (intent.getBooleanExtra("nationCode", false)) {
            "7"
        } else {
            nationCodeByLocale[LanguageUtils.getSavedLanguage(this)] ?: "1"
        }

        //置顶
        for ((index, nation) in priorityNations.withIndex()) {
            val item = nationCodes.find { it.countryNameCn == nation } ?: continue
            nationCodes.remove(item)
            nationCodes.add(index, item)
        }

        backIv.setImageDrawable(AppUtils.themedIcon(this, R.drawable.ic_back_arrow_left_white))
        backIv.setOnClickListener {
            // Leaving without a tap still reports success, with the fallback code.
            setResult(Activity.RESULT_OK, Intent().putExtra("nation_code", defaultNationCode))
            finish()
        }
        searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val adapter = nationRv.adapter as NationCodeAdapter
                val searchList = arrayListOf<NationCode>()
                // An empty query matches every nation, since contains("") is true, so clearing the
                // field restores the full list. Only the English branch ignores case.
                nationCodes.forEach {
                    if (isChineseLocale) {
                        if (it.countryNameCn.contains(s))
                            searchList.add(it)
                    } else if (isKoreanLocale()) {
                        if (it.countryNameKr.contains(s)) {
                            searchList.add(it)
                        }
                    } else {
                        if (it.countryNameEn.contains(s, ignoreCase = true))
                            searchList.add(it)
                    }
                }
                adapter.setNewData(searchList)
            }

        })
        with(nationRv) {
            layoutManager = LinearLayoutManager(context)
            adapter = NationCodeAdapter().apply {
                // The position indexes the adapter's current data, so a tap on a filtered list
                // returns the code of the row that was tapped.
                setOnItemClickListener { adapter, _, position: Int ->
                    setResult(
                        Activity.RESULT_OK,
                        Intent().putExtra(
                            "nation_code",
                            (adapter.data[position] as NationCode).nationCode
                        )
                    )
                    finish()
                }
            }
        }
        with(nationRv.adapter as NationCodeAdapter) {
            setNewData(nationCodes)
        }
    }

    override fun onBackPressed() {
        // Gives the same fallback result as the back arrow.
        setResult(Activity.RESULT_OK, Intent().putExtra("nation_code", defaultNationCode))
        super.onBackPressed()
    }

    /**
     * Every path that calls finish here, the row tap and the back arrow, plays the slide-out exit
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.push_out_to_right)
    }

    private inner class NationCodeAdapter :
        BaseQuickAdapter<NationCode, BaseViewHolder>(R.layout.row_nation_code) {
        override fun convert(helper: BaseViewHolder, item: NationCode) {
            convertItem(helper, item)
            //仅在俄罗斯条目上标记默认区号
            helper.setVisible(
                R.id.selectedIv,
                item.nationCode == defaultNationCode && item.countryNameEn.equals("Russia", ignoreCase = true)
            )
        }

        protected fun convertItem(
            helper: BaseViewHolder,
            item: NationCode
        ) {

            // The tag row is shown only on row 0 and the first row after the priority nations, and only while the search field is blank.
            if (searchEt.text.isBlank()) {
                if (helper.adapterPosition == 0) {
                    helper.setText(R.id.tagTv, R.string.account_nation_code_common)
                    helper.setGone(R.id.tagTv, true)
                } else if (helper.adapterPosition == priorityNations.size) {
                    helper.setText(R.id.tagTv, "")
                    helper.setGone(R.id.tagTv, true)
                } else {
                    helper.setGone(R.id.tagTv, false)
                }
            } else {
                helper.setGone(R.id.tagTv, false)
            }

            // Chinese takes priority over Korean, and both append the English name in parentheses.
            helper.setText(
                R.id.title,
                if (isChineseLocale) "${item.countryNameCn}(${item.countryNameEn})"
                else if (isKoreanLocale()) "${item.countryNameKr}(${item.countryNameEn})"
                else item.countryNameEn)
        }
    }

    /**
     * Gson fills these fields by reflection. If a JSON entry lacks a key, its field stays
     * uninitialized, and reading that field throws.
     */
    private class NationCode {
        @SerializedName("country_name_cn")
        lateinit var countryNameCn: String

        @SerializedName("country_name_en")
        lateinit var countryNameEn: String

        @SerializedName("country_name_kr")
        lateinit var countryNameKr: String

        @SerializedName("nation_code")
        lateinit var nationCode: String
    }

    /**
     * Passes every key straight to the base class.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
