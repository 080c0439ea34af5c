/*
 * Builds a full-screen dialog that turns one position's result into two poster images and lets the
 * user share or save whichever one the pager is showing. The companion show() encodes a QR bitmap
 * on an io thread and then opens the dialog on the main thread. onCreate wires up the buttons and
 * calls bindPosterContent, which fills a single poster layout with the return-rate version. Two
 * chained view posts then capture that layout into rateBitmap, rewrite it to the profit-amount
 * version, capture it again into amountBitmap, and finally build the pager. Each button handler
 * picks rateBitmap for page 0 and amountBitmap otherwise, then dismisses.
 */
package com.jaltano.ui.contractshare

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.mylhyl.zxing.scanner.encode.QREncode
import one.big.R.id as ViewIds
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.DomainHolder
import com.jaltano.basefex.Instrument
import com.jaltano.basefex.Position
import com.jaltano.basefex.Symbol
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.ui.account.AccountActions
import com.jaltano.util.ErrorToaster
import com.jaltano.util.LanguageUtils
import com.jaltano.util.calculatePnlAndRoe
import com.jaltano.util.formatPriceByCurrency
import com.jaltano.util.formatPriceUp
import com.jaltano.util.formatTruncated
import com.jaltano.util.getTintedDrawable
import com.jaltano.util.pickTrendColor
import com.jaltano.util.saveImageToGallery
import com.jaltano.util.setBackgroundByState
import com.jaltano.view.DiyFontTextView
import com.jaltano.view.RTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import one.big.R
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource


class ContractShareDialog(
    private val activity: BaseActivity,
    private val symbol: Symbol,
    private val instrument: Instrument,
    private val position: Position,
    private val qrCodeBitmap: Bitmap
) : Dialog(activity, R.style.PXNFormDialogTheme) {
    /**
     * These are two captures of the same poster layout. They are assigned only in renderRateBitmap
     * and renderAmountBitmap, so both methods must have run before setupPager or any share handler
     * reads them.
     */
    private lateinit var rateBitmap: Bitmap
    private lateinit var amountBitmap: Bitmap
    /**
     * Formats the moment the poster is bound, using the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share_contract)
        // The window's layout params are reassigned so that the full-screen width and height are
        // actually applied to the window.
        val dialogWindow = window!!
        dialogWindow.attributes = dialogWindow.attributes.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }

        findViewById<RTextView>(ViewIds.shareSessionTv).setOnClickListener { onShareFriendsClick(it) }   // share to session
        findViewById<RTextView>(ViewIds.shareTimelineTv).setOnClickListener { onShareMomentsClick(it) }  // share to timeline
        findViewById<RTextView>(ViewIds.saveTv).setOnClickListener { onSaveClick(it) }                   // save image
        findViewById<RTextView>(ViewIds.shareSystemTv).setOnClickListener { onShareOtherClick(it) }      // share by system
        findViewById<TextView>(ViewIds.closeTv).setOnClickListener { onCloseClick(it) }                  // close

        bindPosterContent()
    }

    private fun onShareFriendsClick(view: View) {
        // Page 0 of the pager holds rateBitmap and page 1 holds amountBitmap, matching
        // instantiateItem in setupPager. The same choice is repeated in all four share and save
        // handlers.
        val currentImage = if (findViewById<ViewPager>(ViewIds.posterPager).currentItem == 0) rateBitmap else amountBitmap
        ShareHelper.shareToSession(activity, currentImage)
        dismiss()
    }

    private fun onShareMomentsClick(view: View) {
        val currentImage = if (findViewById<ViewPager>(ViewIds.posterPager).currentItem == 0) rateBitmap else amountBitmap
        ShareHelper.shareToTimeline(activity, currentImage)
        dismiss()
    }

    private fun onSaveClick(view: View) {
        val currentImage = if (findViewById<ViewPager>(ViewIds.posterPager).currentItem == 0) rateBitmap else amountBitmap
        currentImage.saveImageToGallery(activity)
        dismiss()
    }

    private fun onShareOtherClick(view: View) {
        val currentImage = if (findViewById<ViewPager>(ViewIds.posterPager).currentItem == 0) rateBitmap else amountBitmap
        ShareHelper.shareBySystem(activity, currentImage)
        dismiss()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    /**
     * Fills the poster with the return-rate version and schedules both captures.
     */
    private fun bindPosterContent() {
        val poster = findViewById<LinearLayout>(ViewIds.posterLayout)
        poster.findViewById<TextView>(R.id.timeTv).text = activity.getString(R.string.str_share_time) + "  " + dateFormat.format(Date())
        // Both results are nullable and are forced with !!. profitRate is a fraction, so 0.12345
        // becomes 12.345 and then, truncated toward zero at two places, 12.34.
        val (profit, profitRate) = position.calculatePnlAndRoe(symbol, instrument)
        val profitRatePercent = profitRate!!.multiply(BigDecimal("100")).setScale(2, BigDecimal.ROUND_DOWN)
        // The first matching bound wins, so each band is open below and closed above. For example,
        // -5.12 fails -10 but passes -3 and gets n_10_3, 12.34 gets p_10_30, and exactly 200 still
        // gets p_100_200. Only the -50 to -30 band splits by side, treating a positive size as
        // long.
        val titleRes = when {
            profitRatePercent.compareTo(BigDecimal("-200")) < 0 -> R.string.contract_share_profit_n_200
            profitRatePercent.compareTo(BigDecimal("-100")) <= 0 -> R.string.contract_share_profit_n_200_100
            profitRatePercent.compareTo(BigDecimal("-50")) <= 0 -> R.string.contract_share_profit_n_100_50
            profitRatePercent.compareTo(BigDecimal("-30")) <= 0 -> if (BigDecimal(position.size) > BigDecimal.ZERO) R.string.contract_share_profit_n_50_30_long else R.string.contract_share_profit_n_50_30_short
            profitRatePercent.compareTo(BigDecimal("-10")) <= 0 -> R.string.contract_share_profit_n_30_10
            profitRatePercent.compareTo(BigDecimal("-3")) <= 0 -> R.string.contract_share_profit_n_10_3
            profitRatePercent.compareTo(BigDecimal("0")) <= 0 -> R.string.contract_share_profit_n_3_0
            profitRatePercent.compareTo(BigDecimal("10")) <= 0 -> R.string.contract_share_profit_p_0_10
            profitRatePercent.compareTo(BigDecimal("30")) <= 0 -> R.string.contract_share_profit_p_10_30
            profitRatePercent.compareTo(BigDecimal("50")) <= 0 -> R.string.contract_share_profit_p_30_50
            profitRatePercent.compareTo(BigDecimal("100")) <= 0 -> R.string.contract_share_profit_p_50_100
            profitRatePercent.compareTo(BigDecimal("200")) <= 0 -> R.string.contract_share_profit_p_100_200
            else -> R.string.contract_share_profit_p_200
        }
        // The sign comes from the unrounded profitRate, while the digits come from the truncated
        // percent with trailing zeros stripped. So -0.0512 prints as -5.12% and 0.105 (10.50)
        // prints as +10.5%.
        val profitRateString = (if (profitRate.signum() >= 0) "+" else "-") + profitRatePercent.abs().stripTrailingZeros().toPlainString() + "%"

        poster.findViewById<TextView>(R.id.titleTv).textResource = titleRes

        val levelRes = when {
            // A magnitude of 100 or more uses the up or down 100 art, and 50 or more uses the
            // 50_100 art. Anything smaller shares one image whatever its sign, so -63.2 picks the
            // down 50_100 drawable while -20 and +20 look the same.
            BigDecimal("100") <= profitRatePercent.abs() -> if (profitRatePercent >= BigDecimal.ZERO) R.drawable.ic_contract_share_up_level_100 else R.drawable.ic_contract_share_down_level_100
            BigDecimal("50") <= profitRatePercent.abs() -> if (profitRatePercent >= BigDecimal.ZERO) R.drawable.ic_contract_share_up_level_50_100 else R.drawable.ic_contract_share_down_level_50_100
            else -> R.drawable.ic_contract_share_level_0_50
        }
        poster.findViewById<ImageView>(R.id.levelIv).setImageResource(levelRes)

        // The arrow and the rate color follow the sign of profitRate, with zero counted as
        // profitable.
        val isProfitable = profitRate.signum() >= 0
        val ivRate = poster.findViewById<ImageView>(R.id.rateIv)
        ivRate.setImageDrawable((if (isProfitable) R.drawable.ic_triangle_up_green else R.drawable.ic_triangle_down_red).getTintedDrawable(pickTrendColor(isProfitable)))

        val tvRate = poster.findViewById<DiyFontTextView>(R.id.rateTv)
        tvRate.textColor = pickTrendColor(isProfitable)
        tvRate.text = profitRateString

        poster.findViewById<TextView>(R.id.symbolTv).text = position.symbol

        // A positive size counts as long and anything else, zero included, counts as short. The
        // label is the side text followed by " X " and the formatted leverage.
        val isLong = BigDecimal(position.size) > BigDecimal.ZERO
        val tvContractSide = poster.findViewById<DiyFontTextView>(R.id.marginTv)
        tvContractSide.setBackgroundByState(isLong)
        tvContractSide.text = activity.getString(if (isLong) R.string.str_bull_position else R.string.str_short_selling) + " X " + position.leverage.formatPriceUp()

        // AccountActions.isRoeMarkPriceEnabled() decides whether the mark price or the latest
        // price is shown. That price and the entry price are both formatted with
        // symbol.pricePrecision.
        val markPrice = if (AccountActions.isRoeMarkPriceEnabled()) {
            instrument.markPrice
        } else {
            instrument.latestPrice
        }
        poster.findViewById<TextView>(R.id.priceTv).text = markPrice.formatTruncated(symbol.pricePrecision, false)
        poster.findViewById<TextView>(R.id.positionTv).text = position.entryPrice.formatTruncated(symbol.pricePrecision, false)

        findViewById<ImageView>(ViewIds.qrCodeIv).setImageBitmap(qrCodeBitmap)

        // In the first poster variant, the title shows the profit-rate label and the content
        // repeats profitRateString. Its color follows the sign of profit, not of profitRate.
        findViewById<DiyFontTextView>(ViewIds.typeTitleTv).textResource = R.string.str_profits_rate
        findViewById<AppCompatTextView>(ViewIds.contentTv).text = profitRateString
        findViewById<AppCompatTextView>(ViewIds.contentTv).textColor = pickTrendColor(profit!!.signum() >= 0)

        // Posting defers the capture to a later main-loop turn, after the freshly bound views have
        // had a chance to lay out. Bitmap.createBitmap throws if the width or height is zero.
        findViewById<LinearLayout>(ViewIds.posterLayout).post { renderRateBitmap(profit) }
    }

    /**
     * Draws the current poster into rateBitmap, then rewrites it into the profit-amount variant.
     * RGB_565 stores two bytes per pixel and no alpha, so transparency is not kept in either
     * image.
     */
    private fun renderRateBitmap(profit: BigDecimal) {
        val poster = findViewById<LinearLayout>(ViewIds.posterLayout)
        val width = poster.width
        val height = poster.height
        rateBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        poster.draw(Canvas(rateBitmap))

        // In the second variant, the title becomes the profit label with the settlement currency.
        // The content becomes the signed absolute profit formatted for that currency, and
        // rateLayout is made visible.
        findViewById<DiyFontTextView>(ViewIds.typeTitleTv).text = activity.getString(R.string.bc_profits) + " (" + symbol.settleCurrency + ")"
        findViewById<AppCompatTextView>(ViewIds.contentTv).text = "${if (profit.signum() >= 0) "+" else "-"}${profit.abs().toPlainString().formatPriceByCurrency(symbol.settleCurrency)}" // Format PnL
        poster.findViewById<View>(R.id.rateLayout).visibility = View.VISIBLE

        // The layout is captured again only after another post, so the new text and visibility
        // have been laid out first. The first capture's size is reused so both pages match.
        poster.post { renderAmountBitmap(width, height) }
    }

    /**
     * setupPager is called only from here because it needs both bitmaps to exist.
     */
    private fun renderAmountBitmap(width: Int, height: Int) {
        amountBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        findViewById<LinearLayout>(ViewIds.posterLayout).draw(Canvas(amountBitmap))
        setupPager()
    }

    /**
     * Sizes each page to keep the poster's aspect ratio at the pager's height, and centers it with
     * side padding so the neighbouring page can show at the edges.
     */
    private fun setupPager() {
        val vp = findViewById<ViewPager>(ViewIds.posterPager)
        val vpHeight = vp.height
        // For example, a 1080×1920 bitmap in a 960-tall pager gives 1080*960/1920 = 540, and a
        // 1080-wide pager then gives padding (1080-540)/2 = 270. All of this is integer math, so
        // remainders are dropped.
        val pageWidth = rateBitmap.width * vpHeight / rateBitmap.height
        val padding = (vp.width - pageWidth) / 2

        val adapter = object : PagerAdapter() {
            // The pages are the ImageViews themselves, so the object returned by instantiateItem
            // is matched against the view by equality.
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(container: ViewGroup, pos: Int): Any {
                val imageView = AppCompatImageView(activity).apply {
                    layoutParams = ViewPager.LayoutParams().apply {
                        width = pageWidth
                    }
                    // Position 0 gets the rate poster and any other position gets the amount
                    // poster; getCount limits the pager to two pages.
                    setImageBitmap(if (pos == 0) rateBitmap else amountBitmap)
                }
                container.addView(imageView)
                return imageView
            }

            override fun destroyItem(container: ViewGroup, pos: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getCount() = 2
        }

        val pageTransformer = ViewPager.PageTransformer { page, position ->
            applyPageScale(padding, 0.8f, 1.0f, page, position)
        }

        vp.apply {
            setPadding(padding, 0, padding, 0) // padding 技巧
            setAdapter(adapter)
            // The transformer rescales each page on every scroll step.
            setPageTransformer(false, pageTransformer)
        }
    }

    // Pages near the center are scaled from minValue up to maxValue
    private fun applyPageScale(padding: Int, minValue: Float, maxValue: Float, page: View, position: Float) {
        // activeDistance is half the ratio of the pager width to the page width. With width 1080
        // and padding 270, it is 1080/540/2 = 1.0.
        val activeDistance = findViewById<ViewPager>(ViewIds.posterPager).let { vp -> vp.width.toFloat() / (vp.width - padding * 2) / 2f }
        var offset = position

        var scaleFactor = minValue
        // Only positions from activeDistance - 1 to activeDistance grow beyond minValue. The
        // factor rises linearly to maxValue at activeDistance - 0.5 and then falls again. With
        // activeDistance 1.0, position 0.25 gives 0.8 + 0.2*0.5 = 0.9, 0.5 gives 1.0 and 0.75
        // gives 0.9.
        if (!(offset + 0.5f < activeDistance - 0.5f) && !(offset > activeDistance)) {
            scaleFactor += (maxValue - minValue) * (if (offset + 0.5f < activeDistance) (offset + 1 - activeDistance) / 0.5f else (activeDistance - offset) / 0.5f)
        }

        page.scaleX = scaleFactor
        page.scaleY = scaleFactor
    }

    companion object {
        private fun openDialog(act: BaseActivity, symbol: Symbol, instrument: Instrument, position: Position, qrCodeBitmap: Bitmap) {
            ContractShareDialog(act, symbol, instrument, position, qrCodeBitmap).show()
        }

        /**
         * A loading dialog that touches outside cannot close is shown while the QR code is built
         * off the main thread. Cancelling it disposes the request, so the share dialog does not
         * open.
         */
        fun show(act: BaseActivity, symbol: Symbol, position: Position, instrument: Instrument) {
            val loadingDialog = LoadingDialog(act).apply {
                setCanceledOnTouchOutside(false)
            }
            act.addDisposable(
                Observable.create<Bitmap> {
                    val uuid = AccountSessionManager.getInstance().getCustomer().id
                    // Only the part before a hyphen is kept, so a saved value such as en-US
                    // becomes en.
                    val savedLanguage = LanguageUtils.getSavedLanguage(act).let { if (it.contains("-")) it.split("-")[0] else it }
                    val link = "https://" + DomainHolder.currentHost + "/" + savedLanguage + "/users/start?code=" + uuid
                    // Encodes the link at size 140 with no margin; this runs on the io scheduler.
                    val qrCodeBitmap = QREncode.Builder(act).setContents(link).setSize(140).setMargin(0).build().encodeAsBitmap()

                    // The emitter never completes on its own. firstElement takes the single item
                    // and ends the stream, which fires doFinally, while an exception thrown during
                    // encoding reaches handleError instead.
                    if (!it.isDisposed) it.onNext(qrCodeBitmap)
                }
                    .firstElement()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(Consumer { showLoading(loadingDialog, it) })
                    .doFinally { hideLoading(loadingDialog) }
                    .subscribe(Consumer { openDialog(act, symbol, instrument, position, it) }, Consumer { handleError(act, it) })
            )
        }

        /**
         * Called from doOnSubscribe, which supplies the Disposable, so pressing back on the
         * loading dialog cancels the encoding.
         */
        private fun showLoading(loadingDialog: LoadingDialog, d: Disposable) {
            loadingDialog.show()
            loadingDialog.setOnCancelListener { if (!d.isDisposed) d.dispose() }
        }

        private fun hideLoading(loadingDialog: LoadingDialog) {
            loadingDialog.dismiss()
        }

        private fun handleError(act: BaseActivity, e: Throwable) {
            // Errors that TokenExpiryHandler reports as handled are left to it; any other error is
            // shown by ErrorToaster.
            if (!TokenExpiryHandler.handleTokenExpiry(e)) ErrorToaster.showError(e, act, null)
        }
    }
}
