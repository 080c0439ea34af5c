/*
 * Chooses the launch image for an ImageView and refreshes it for the next launch.
 * loadOnBoardingImage shows the cached file in filesDir only when the screen data stored in Hawk
 * matches the saved language and the current time lies in its active window. Otherwise it shows
 * the bundled drawables. Each call then starts a background refresh. That refresh asks the server
 * for the preset nearest to this display, downloads the image through Glide into the same file and
 * stores the new data. New data therefore appears only on the next call.
 */
package com.jaltano.app

import android.graphics.Point
import android.widget.ImageView
import com.orhanobut.hawk.Hawk
import com.jaltano.JaltanoApi
import com.jaltano.model.Onboarding
import com.jaltano.util.LanguageUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import one.big.R
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.windowManager
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleEmitter
import io.reactivex.disposables.Disposable

object OnBoardingManager {

    /**
     * Maps an exact "widthxheight" to a server screen key and its width/height ratio, such as
     * 1080/1920 = 0.5625. mutableMapOf keeps insertion order, which decides ties in
     * getClosestScreenKey.
     */
    private val screenSizeRatios = mutableMapOf(
            "1080x1920" to ("ANDROID_1188x1735" to BigDecimal("0.5625")),
            "1080x2160" to ("ANDROID_1188x1999" to BigDecimal("0.5")),
            "1080x2280" to ("ANDROID_1188x2131" to BigDecimal("0.47368")),
            "1080x2340" to ("ANDROID_1188x2197" to BigDecimal("0.46153")),
            "720x1280" to ("ANDROID_792x1157" to BigDecimal("0.5625")),
            "720x1436" to ("ANDROID_792x1328" to BigDecimal("0.50139"))
    )
    private var refreshDisposable: Disposable? = null

    fun loadOnBoardingImage(view: ImageView): Boolean {
        val screenData = try {
            Hawk.get("on_boarding_screen_data", Onboarding.OnboardingScreen())
        } catch (e: Exception) {
            Onboarding.OnboardingScreen()
        }
        val nowTime = Date()
        val ff = File(AppHolder.getApp().filesDir, "ON_BOARDING_SCREEN_IMAGE.data")
        // The image shows only if all of these hold: the language matches, the URL is not blank,
        // activatedAt <= now < expiredAt, and the file exists. A stored value that cannot be read
        // falls back to an empty OnboardingScreen, which fails these checks.
        val show = if (screenData.languageCode != LanguageUtils.getSavedLanguage(view.context) || screenData.imageUrl.isNullOrBlank()
                || nowTime < screenData.activatedAt || nowTime >= screenData.expiredAt || !ff.exists()) false else true
        if (show) {
            // Both Glide caches are bypassed because the refresh rewrites the file at the same
            // path, so a cached copy could be stale.
            com.bumptech.glide.Glide.with(view.context)
                    .load(ff)
                    .apply(com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(view)
        } else {
            view.backgroundResource = R.drawable.launch_screen
            view.imageResource = R.drawable.main_pager_ima
        }
        refreshOnBoardingData()
        return show
    }

    private fun refreshOnBoardingData() {
        // A refresh still running has an undisposed subscription, so this returns without starting
        // a second one. A finished one counts as disposed.
        refreshDisposable?.let {
            if (!it.isDisposed()) return
        }
        Single.create(SingleOnSubscribe<Any> { emitter -> downloadOnBoardingData(emitter) })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ }, { })
                .also { refreshDisposable = it }
    }

    /**
     * Runs on an io thread, because Glide's submit().get() blocks until the download ends.
     */
    private fun downloadOnBoardingData(emitter: SingleEmitter<Any>) {
        val res = JaltanoApi.getInstance().getAppOnboarding(getClosestScreenKey()).onboardingScreen
        if (res != null) {
            val downloaded = com.bumptech.glide.Glide.with(AppHolder.getApp())
                    .asFile()
                    .load(res.imageUrl)
                    .submit()
                    .get()
            val cacheFile = File(AppHolder.getApp().filesDir, "ON_BOARDING_SCREEN_IMAGE.data")
            // The old file is removed before copying. If the download or copy throws, the old data
            // stays in Hawk but the file is missing, so loadOnBoardingImage shows the defaults.
            if (cacheFile.exists()) cacheFile.delete()
            val inStream = FileInputStream(downloaded)
            val outStream = FileOutputStream(cacheFile)
            val inChannel = inStream.channel
            val outChannel = outStream.channel
            inChannel.transferTo(0, inChannel.size(), outChannel)

            inStream.close()
            outStream.close()
            // The data is stored only after the image copy has completed.
            Hawk.put("on_boarding_screen_data", res)
        } else {
            // With no screen from the server, both the data and the file are removed, so later
            // launches show the defaults.
            Hawk.delete("on_boarding_screen_data")
            val cacheFile = File(AppHolder.getApp().filesDir, "ON_BOARDING_SCREEN_IMAGE.data")
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
        }
        if (!emitter.isDisposed()) {
            emitter.onSuccess("success")
        }
    }

    private fun getClosestScreenKey(): String {
        val screenSize = Point()
        AppHolder.getApp().windowManager
                .defaultDisplay
                .getRealSize(screenSize)
        screenSizeRatios["${screenSize.x}x${screenSize.y}"]?.let {
            return it.first
        }
        // no exact match: take the preset whose width/height ratio is nearest
        val targetRatio = screenSize.x.toBigDecimal()
                .divide(screenSize.y.toBigDecimal(), 5, RoundingMode.DOWN)
        var closetEntry: Pair<String, BigDecimal>? = null
        screenSizeRatios.values.forEachIndexed { index, entry ->
            if (index == 0) {
                closetEntry = entry
            } else {
                closetEntry?.let {
                    // Keeps the current entry on equal distance, so the earlier preset wins ties.
                    // Example: 1080x2400 gives 0.45, which is nearest to 0.46153, so the result is
                    // ANDROID_1188x2197.
                    closetEntry = if (it.second.subtract(targetRatio).abs() <= entry.second.subtract(targetRatio).abs()) closetEntry else entry
                }
            }
        }
        return closetEntry!!.first
    }


}
