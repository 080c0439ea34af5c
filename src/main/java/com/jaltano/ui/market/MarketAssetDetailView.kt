/*
 * Shows a market asset as a vertically stacked panel: symbol, name, summary and a list of
 * label/value rows built from an AssetInfo. bindAssetInfo empties the row container and rebuilds
 * it in a fixed order (issue time, total amount, official website, white paper, communities),
 * skipping rows whose data is missing. Each text field is chosen through
 * LanguageUtils.isDefaultLocale, which picks the Zh field in the default locale and the En field
 * otherwise. Link values are ClickableSpans fired by TouchLinkHandler, and loadAssetLogo
 * separately fetches the asset by UUID to set its logo.
 */
package com.jaltano.ui.market

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannedString
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updatePadding
import com.jaltano.JaltanoApi
import com.jaltano.activity.BaseActivity
import com.jaltano.asset.model.AssetInfo
import com.jaltano.model.WalletAsset
import com.jaltano.util.ActivityNavigator
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.LogUtils
import com.jaltano.util.dpToPx
import com.jaltano.util.getDrawableRes
import com.jaltano.util.getStringRes
import com.jaltano.util.getTypefaceRes
import com.jaltano.util.loadCoinIcon
import com.jaltano.util.pickByTheme
import com.jaltano.util.tintIfEnabled
import com.jaltano.util.toObservableOnMain
import io.reactivex.Single
import io.reactivex.functions.Consumer
import me.gujun.android.span.image
import me.gujun.android.span.span
import one.big.R
import org.jetbrains.anko.browse
import java.math.BigDecimal
import java.net.URL
import java.text.DecimalFormat

class MarketAssetDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Inflates the layout into this view itself, then forces vertical stacking and 16dp padding on
     * every side, so the XML root's own orientation and padding do not matter here.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_market_asset_detail, this)
        orientation = VERTICAL
        dpToPx(16).let { padding -> (this@MarketAssetDetailView).updatePadding(padding, padding, padding, padding) }

    }

    /**
     * Works only when the context is a BaseActivity; any other context leaves the logo untouched.
     * The subscription is registered with the activity through addDisposable, and the API call
     * runs inside Single.create when subscribed.
     */
    fun loadAssetLogo(assetUuid: String) {
        (context as? BaseActivity)?.let { activity ->
            activity.addDisposable(
                Single.create<WalletAsset> { emitter ->
                    val asset = JaltanoApi.getInstance().getAsset(assetUuid)
                    // The isDisposed check skips emitting a result for a subscription that is
                    // already gone.
                    if (!emitter.isDisposed) {
                        emitter.onSuccess(asset)
                    }
                }.toObservableOnMain().subscribe(Consumer {
                    // pickByTheme chooses between the asset's default and white logo variants
                    // before loading the icon.
                    findViewById<ImageView>(R.id.vAssetLogo).loadCoinIcon(pickByTheme(it.logo.defaultLogo, it.logo.whiteLogo))
                })
            )
        }
    }

    /**
     * Set by bindAssetInfo; the click lambdas read this property when tapped, so they use whatever
     * info was bound last.
     */
    private lateinit var mAssetInfo: AssetInfo

    /**
     * Safe to call more than once: the row container is cleared first, so rebinding replaces the
     * rows instead of appending duplicates.
     */
    fun bindAssetInfo(assetInfo: AssetInfo) {
        mAssetInfo = assetInfo
        findViewById<TextView>(R.id.vAssetSymbol).text = mAssetInfo.symbol
        findViewById<TextView>(R.id.vAssetName).text = getDisplayName(mAssetInfo)
        findViewById<TextView>(R.id.vAssetIntro).text = getSummary(mAssetInfo)
        findViewById<LinearLayout>(R.id.vAssetInfoList).removeAllViews()

        // The row appears only when issueTime is non-empty, which is also what makes the later !!
        // valid.
        if (!mAssetInfo.issueTime.isNullOrEmpty()) {
            val item = LayoutInflater.from(context).inflate(R.layout.view_asset_detail_item, null)
            val v = item.findViewById<TextView>(R.id.vItemLabel)
            v.text = getStringRes(R.string.str_asset_info_issue_time)
            item.findViewById<TextView>(R.id.vItemValue).apply {
                text = span(mAssetInfo.issueTime!!) {
                    typeface = getTypefaceRes(R.font.din_regular)
                }
            }
            findViewById<LinearLayout>(R.id.vAssetInfoList).addView(item)
        }

        // formatTotalAmount returns null for a missing or blank amount, and then the row is
        // skipped. The value is computed once for this check and again for display.
        if (!formatTotalAmount(mAssetInfo).isNullOrEmpty()) {
            val item = LayoutInflater.from(context).inflate(R.layout.view_asset_detail_item, null)
            val v = item.findViewById<TextView>(R.id.vItemLabel)
            v.text = getStringRes(R.string.str_asset_info_total_amount)
            item.findViewById<TextView>(R.id.vItemValue).apply {
                text = span(formatTotalAmount(mAssetInfo)!!) {
                    typeface = getTypefaceRes(R.font.din_regular)
                }
            }
            findViewById<LinearLayout>(R.id.vAssetInfoList).addView(item)
        }

        // The website row has no condition and is added for every asset.
        run {
            val item = LayoutInflater.from(context).inflate(R.layout.view_asset_detail_item, null)
            val v = item.findViewById<TextView>(R.id.vItemLabel)
            v.text = getStringRes(R.string.str_asset_info_official_website)
            item.findViewById<TextView>(R.id.vItemValue).apply {
                // A ClickableSpan does not react to taps without a movement method, so this
                // listener maps touches onto the spans.
                setOnTouchListener(TouchLinkHandler())
                text = span(mAssetInfo.officialWebsite) {
                    textDecoration = "underline"
                    // The link colour comes from the theme attribute b1_blue, so it follows the
                    // current theme.
                    textColor = AppUtils.resolveThemeColor(this@MarketAssetDetailView.context, R.attr.b1_blue)
                    onClick = {
                        openUrl(mAssetInfo.officialWebsite)
                    }
                }
            }
            findViewById<LinearLayout>(R.id.vAssetInfoList).addView(item)
        }

        if (mAssetInfo.hasWhitePapers()) {
            val item = LayoutInflater.from(context).inflate(R.layout.view_asset_detail_item, null)
            val v = item.findViewById<TextView>(R.id.vItemLabel)
            v.text = getStringRes(R.string.str_asset_info_white_paper)
            item.findViewById<TextView>(R.id.vItemValue).apply {
                setOnTouchListener(TouchLinkHandler())

                // The !! assumes the locale-selected white paper field is set whenever
                // hasWhitePapers is true.
                val url = getWhitePaperUrl(mAssetInfo)!!
                text = span(url) {
                    textDecoration = "underline"
                    textColor = AppUtils.resolveThemeColor(this@MarketAssetDetailView.context, R.attr.b1_blue)
                    onClick = {
                        // PDF documents are handed to the external browser
                        val path = URL(url).path
                        if (path.endsWith(".pdf")) {
                            this@MarketAssetDetailView.context.browse(url)
                        } else {
                            openUrl(url)
                        }
                    }
                }
            }
            findViewById<LinearLayout>(R.id.vAssetInfoList).addView(item)
        }

        if (mAssetInfo.hasSocialMedia()) {
            val item = LayoutInflater.from(context).inflate(R.layout.view_asset_detail_item, null)
            val v = item.findViewById<TextView>(R.id.vItemLabel)
            v.text = getStringRes(R.string.str_asset_info_official_community)
            item.findViewById<TextView>(R.id.vItemValue).apply {
                setOnTouchListener(TouchLinkHandler())
            }
            // Each community is an image span with its own click handler, so one tap opens only
            // the tapped icon's link. A pair with a null drawable gets no image and cannot be
            // tapped.
            item.findViewById<TextView>(R.id.vItemValue).apply {
                text = span {
                    val links = getSocialLinks(mAssetInfo)
                    links.forEachIndexed { i, pair ->
                        pair.second?.let {
                            image(it) {
                                onClick = {
                                    openUrl(pair.first)
                                }
                            }
                        }
                        // Eight spaces separate neighbouring entries, never after the last: with
                        // three links, separators follow indexes 0 and 1.
                        if (i < links.size - 1) {
                            +"        "
                        }
                    }
                }
            }
            findViewById<LinearLayout>(R.id.vAssetInfoList).addView(item)
        }

        findViewById<TextView>(R.id.vAssetIntro).apply {
            text = getSummary(mAssetInfo)
        }

    }

    /**
     * In the default locale nameZh is preferred, falling back to nameEn when it is null or empty.
     */
    private fun getDisplayName(info: AssetInfo): String {
        if (LanguageUtils.isDefaultLocale()) {
            if (!info.nameZh.isNullOrEmpty()) {
                return info.nameZh!!
            }
        }
        return info.nameEn
    }

    /**
     * Unlike the name, the summary has no fallback between locales.
     */
    private fun getSummary(info: AssetInfo): String {
        if (LanguageUtils.isDefaultLocale()) {
            return info.introductionZh
        }
        return info.introductionEn
    }

    // Formats the amount with grouping and keeps its own decimal places; unparsable values are returned as they are
    private fun formatTotalAmount(info: AssetInfo): String? {
        LogUtils.logMessage("xxxxxx", info.toString())
        // In the default locale a non-empty totalAmountZh is used, otherwise control falls through
        // to totalAmountEn. Example: "1234567.50" has scale 2, giving pattern ",###.##" and output
        // "1,234,567.5", because optional # digits drop the trailing zero. A scale of zero or
        // below, as in "1000" or "1E+3", uses the empty pattern instead. Text BigDecimal cannot
        // parse, such as "21 million", is returned unchanged by the catch.
        if (LanguageUtils.isDefaultLocale()) {
            if (!info.totalAmountZh.isNullOrEmpty()) {
                val amount = info.totalAmountZh!!.takeIf { !it.isBlank() } ?: return null
                return try {
                    val bigDecimal = BigDecimal(amount)
                    val pattern = if (bigDecimal.scale() > 0) {
                        StringBuilder().apply {
                            append(",###")
                            append(".")
                            repeat(bigDecimal.scale()) {
                                append("#")
                            }
                        }.toString()
                    } else {
                        ""
                    }
                    // DecimalFormat here uses the default locale's symbols, so the grouping and
                    // decimal characters follow the device language.
                    val decimalFormat = DecimalFormat(pattern)
                    decimalFormat.format(bigDecimal)
                } catch (e: Exception) {
                    amount
                }

            }
        }
        val amount = info.totalAmountEn?.takeIf { !it.isBlank() } ?: return null
        return try {
            val bigDecimal = BigDecimal(amount)
            val pattern = if (bigDecimal.scale() > 0) {
                StringBuilder().apply {
                    append(",###")
                    append(".")
                    repeat(bigDecimal.scale()) {
                        append("#")
                    }
                }.toString()
            } else {
                ""
            }
            val decimalFormat = DecimalFormat(pattern)
            decimalFormat.format(bigDecimal)
        } catch (e: Exception) {
            amount
        }
    }

    private fun getWhitePaperUrl(info: AssetInfo): String? {
        if (LanguageUtils.isDefaultLocale()) {
            return info.whitePaperZh
        }
        return info.whitePaperEn
    }

    /**
     * Builds links in the order facebook, telegram, github, twitter, leaving out null or empty
     * entries. Each icon goes through tintIfEnabled, and the drawable is null when getDrawableRes
     * returns null.
     */
    private fun getSocialLinks(info: AssetInfo): List<Pair<String, Drawable?>> {
        val socialLinks = arrayListOf<Pair<String, Drawable?>>()
        val communities = info.officialCommunities
        if (!communities.facebook.isNullOrEmpty()) {
            socialLinks.add(
                communities.facebook!! to getDrawableRes(R.drawable.ic_facebook)?.tintIfEnabled()
            )
        }
        if (!communities.telegram.isNullOrEmpty()) {
            socialLinks.add(
                communities.telegram!! to getDrawableRes(R.drawable.ic_telegram)?.tintIfEnabled()
            )
        }
        if (!communities.github.isNullOrEmpty()) {
            socialLinks.add(
                communities.github!! to getDrawableRes(R.drawable.ic_github)?.tintIfEnabled()
            )
        }
        if (!communities.twitter.isNullOrEmpty()) {
            socialLinks.add(
                communities.twitter!! to getDrawableRes(R.drawable.ic_twitter)?.tintIfEnabled()
            )
        }
        return socialLinks
    }

    /**
     * Casts the context to Activity, so this view must be hosted by an Activity for link taps to
     * work. The returned true is not used by any caller here.
     */
    private fun openUrl(url: String): Boolean {
        ActivityNavigator.openWebUrl(context as Activity, url)
        return true
    }

    // Forwards touches on a ClickableSpan to the span without a movement method on the TextView
    private class TouchLinkHandler : View.OnTouchListener {
        /**
         * Converts the touch point into the text's coordinates by removing total padding and
         * adding scroll, then takes the line at y and the character offset at x on that line, and
         * looks for a ClickableSpan covering that offset.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val widget = v as TextView
            val action = event.action

            // Only SpannedString text and the down and up actions are handled; anything else
            // returns false and falls through to default handling.
            if (widget.text is SpannedString && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {
                var x = event.x.toInt()
                var y = event.y.toInt()

                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop

                x += widget.scrollX
                y += widget.scrollY

                val layout = widget.layout
                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())

                val text = widget.text as SpannedString
                val links = text.getSpans(off, off, ClickableSpan::class.java)

                // A hit is consumed on both down and up so that the up event still reaches this
                // listener, but the span fires only on up, once per tap. When several spans
                // overlap, only the first one is clicked.
                if (links.isNotEmpty()) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget)
                    }
                    return true
                }
            }

            return false
        }
    }

}
