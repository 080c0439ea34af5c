/*
 * Sets up the whole process at startup, except in the ProcessPhoenix restart process, where it
 * does nothing. onCreate registers the activity tracker and a crash handler, then starts config,
 * Hawk storage, Koin, analytics, push, WebView, Datadog and several SDKs. It then configures
 * JaltanoConfig from DomainHolder, the saved language, the session token and the device id, and
 * attaches lifecycle listeners to the tracker. The instance also subscribes to EventBus, so login
 * and logout events update the user identity reported to the NBS agent and Datadog.
 */
package com.jaltano.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.webkit.WebView
import androidx.core.app.NotificationManagerCompat
import com.jakewharton.processphoenix.ProcessPhoenix
import com.networkbench.agent.impl.NBSAppAgent
import com.jaltano.DebugBridge
import com.jaltano.JaltanoConfig
import com.jaltano.account.event.LoginEvent
import com.jaltano.account.event.LogoutEvent
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.app.push.PushAccountManager
import com.jaltano.app.toast.ToastHelper
import com.jaltano.di.ModuleList
import com.jaltano.ui.account.PasswordActivity
import com.jaltano.util.AppUtils
import com.jaltano.util.LanguageUtils
import com.jaltano.util.LogUtils
import com.jaltano.util.RsaUtils
import com.jaltano.util.getWechatAppId
import com.jaltano.util.isCustomerWithdrawOnly
import com.jaltano.util.isMainProcess
import com.jaltano.util.showDialogOnTopActivity
import com.jaltano.widget.ListAppWidgetProvider
import com.qiniu.pili.droid.shortvideo.PLShortVideoEnv
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.concurrent.TimeUnit
import one.big.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.startKoin
import zendesk.chat.Chat
import com.orhanobut.hawk.Hawk

class App : Application() {
    /**
     * Holds the raw base context, not the locale-wrapped one passed to super; attachBaseContext
     * runs before onCreate, so the Chat init can use it.
     */
    lateinit var context: Context

    /**
     * Nullable, but assigned at the start of onCreate; every later `!!` use depends on that
     * assignment having run.
     */
    private var activityTracker: ActivityTracker? = null

    val appState: AppConfigLoader = AppConfigLoader

    val environmentManager: EnvironmentManager = EnvironmentManager

    override fun attachBaseContext(base: Context) {
        // Wraps the base context in the saved locale so resources resolve in the user's chosen
        // language from the first lookup.
        super.attachBaseContext(LanguageUtils.applyLocale(base))
        context = base
    }

    override fun onCreate() {
        super.onCreate()
        // ProcessPhoenix uses a separate short-lived process to relaunch the app; returning here
        // keeps SDKs and handlers from starting in it.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Set early because later steps, such as refreshWidgets, read the app back through
        // AppHolder.getApp().
        AppHolder.setApp(this)

        activityTracker = ActivityTracker.getInstance()
        activityTracker!!.register(this)

        // Installed before the remaining setup, so an uncaught exception thrown later in onCreate
        // also goes through this handler.
        installCrashHandler()

        com.jakewharton.threetenabp.AndroidThreeTen.init(this)

        AppConfigLoader.load(this)

        initRxErrorHandler()
        // Hawk must be built before anything reads it, including the withdraw_only_showed check in
        // onUserLoginEvent.
        initStorage()
        initAppCore()
        initKoin()

        initAnalytics()
        initPush()

        initWebView()
        initDatadog()

        Chat.INSTANCE.init(context, "")
        ToastHelper.init(this)
        PLShortVideoEnv.init(this)
        cn.welvarex.WelvarexSdk.getInstance(this).init("", "")
        cn.welvarex.ocr.OcrSdk.init(this, "", "")

        RsaUtils.publicKey = if (AppUtils.isDomainHolderReady()) "" else ""

        JaltanoConfig.setDebugMode(DebugBridge.isOkLogEnabled())
        HostSetting.scheme?.let { JaltanoConfig.setScheme(it) }
        JaltanoConfig.setApiHost(DomainHolder.lastDomain.value)
        // Uses the beta domain's value when isDomainHolderReady() is true, otherwise
        // DomainHolder.otcHost.
        val host = if (AppUtils.isDomainHolderReady()) DomainHolder.betaDomain.value else DomainHolder.otcHost
        JaltanoConfig.setOtcHost(host)
        JaltanoConfig.setContractDomain(DomainHolder.lastDomain.contract)
        // 15000 ms, so requests time out after 15 seconds.
        JaltanoConfig.setTimeout(15000, TimeUnit.MILLISECONDS)
        JaltanoConfig.setLanguage(LanguageUtils.getSavedLanguage(this))
        JaltanoConfig.setToken(AccountSessionManager.getInstance().getToken())
        // For example, brand "google", model "Pixel 7" and release "14" give "google Pixel 7;
        // Android 14) Build/193".
        JaltanoConfig.setUserAgent("${Build.BRAND} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}) Build/193")
        JaltanoConfig.setDeviceId(DeviceIdProvider.getDeviceId(this))

        // The tracker was registered at the start of onCreate; these listeners are attached to
        // that same instance.
        activityTracker!!.addListener(SocketLifecycleListener())
        activityTracker!!.addListener(GestureLockListener())
        activityTracker!!.addListener(ServerStatusMonitor.getInstance(this))
        activityTracker!!.addListener(ActivityCallback())
        activityTracker!!.addListener(NetworkMonitor.getInstance(this))

        // Registration is what makes the two @Subscribe methods below receive LoginEvent and
        // LogoutEvent.
        EventBus.getDefault().register(this)

        registerWeChat()

        refreshWidgets()
        PasswordActivity.clearInviteCode()
    }

    /**
     * Registers the WeChat app id once at startup. It registers again each time the refresh
     * broadcast arrives. The receiver is registered on the Application, so it stays active for the
     * life of the process.
     */
    private fun registerWeChat() {
        val wxapi = WXAPIFactory.createWXAPI(this, getWechatAppId(), true)
        wxapi.registerApp(getWechatAppId())

        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                wxapi.registerApp(getWechatAppId())
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    /**
     * Reports the logged-in customer id to the NBS agent and sets Datadog user info. The name is
     * the customer id joined directly to the device id, with no separator, unlike the underscore
     * used in initDatadog. Only withdraw-only customers continue past the check below.
     */
    @Subscribe
    fun onUserLoginEvent(event: LoginEvent) {
        NBSAppAgent.setUserIdentifier(AccountSessionManager.getInstance().customer.getId())
        val deviceId = DeviceIdProvider.getDeviceId(this)
        com.datadog.android.Datadog.setUserInfo(
            deviceId,
            "${AccountSessionManager.getInstance().customer.getId()}${deviceId}"
        )
        if (!isCustomerWithdrawOnly()) return

        val remember = com.orhanobut.hawk.Hawk.get("withdraw_only_showed", false)
        // Once withdraw_only_showed is true, the dialog is not scheduled again; this method only
        // reads the flag.
        if (remember) return

        val runnable = Runnable {
            showDialogOnTopActivity()
        }

        // Handler() binds to the looper of the thread delivering the event, so that thread needs a
        // looper. The dialog appears 1.5 s later on whichever activity is on top at that moment.
        Handler().postDelayed(runnable, 1500)
    }

    /**
     * Resets the NBS identifier to "GUEST" and sets the Datadog name to the device id alone.
     */
    @Subscribe
    fun onUserLogoutEvent(event: LogoutEvent) {
        NBSAppAgent.setUserIdentifier("GUEST")
        val deviceId = DeviceIdProvider.getDeviceId(this)
        com.datadog.android.Datadog.setUserInfo(
            deviceId,
            "${deviceId}"
        )
    }

    /**
     * Closes all tracked activities, then hands the exception to the previously installed handler.
     * If there was no previous handler, processing of the exception ends here.
     */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            ActivityTracker.getInstance().finishAllActivities()
            if (previous != null) {
                previous.uncaughtException(thread, ex)
            }
        }
    }

    /**
     * UndeliverableException and OnErrorNotImplementedException are dropped silently; all other
     * errors go to AppUtils.handleError. Without a global handler, RxJava would pass these errors
     * to the thread's uncaught-exception handler.
     */
    private fun initRxErrorHandler() {
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler { e ->
            if (e !is io.reactivex.exceptions.UndeliverableException && e !is io.reactivex.exceptions.OnErrorNotImplementedException) {
                AppUtils.handleError(e)
            }
        }
    }

    private fun initStorage() {
        com.orhanobut.hawk.Hawk.init(this).build()
    }

    private fun initAppCore() {
        DebugBridge.invokeDebugInit()
    }

    private fun initKoin() {
        startKoin(this, ModuleList.getModules())
    }

    /**
     * The user identifier stays "" unless a token exists and the customer id is non-empty, so
     * guests and logged-out sessions report an empty id.
     */
    private fun initAnalytics() {
        NBSAppAgent.setLicenseKey("").setRedirectHost("")
                .startInApplication(getApplicationContext())

        val instance = AccountSessionManager.getInstance()
        var userId = ""

        if (instance.hasToken()) {
            userId = if (instance.customer?.id.isNullOrEmpty()) "" else instance.customer.id
        }
        NBSAppAgent.setUserIdentifier(userId)
    }

    private fun initPush() {
        // Push registration and notification channels are set up only in the main process.
        if (!isMainProcess()) {
            return
        }

        // Both the access id and the access key are chosen by isDomainHolderReady(), the same
        // switch used for the OTC host.
        XGPushConfig.setAccessId(this, if (AppUtils.isDomainHolderReady()) 1530002514L else 1530002531L)
        XGPushConfig.setAccessKey(this, if (AppUtils.isDomainHolderReady()) "" else "")
        XGPushConfig.enableDebug(this, false)
        XGPushConfig.enableShowInMsg(this, false)
        XGPushConfig.enablePullUpOtherApp(this, false)

        XGPushManager.registerPush(this, object : XGIOperateCallback {
            override fun onSuccess(data: Any, flag: Int) {
                LogUtils.logMessage("TPush", "=====> 注册成功，设备token为：$data")

                // 更新账号信息
                val customer = AccountSessionManager.getInstance().customer
                // After the device registers, the push account is bound to the current customer's
                // id.
                PushAccountManager.updateAccount(customer.id)
            }

            override fun onFail(data: Any, errCode: Int, msg: String) {
                LogUtils.logMessage("TPush", "$errCode$msg")
            }
        })

        // Notification channels exist only from Android O (API 26) onward; on older versions this
        // block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = NotificationManagerCompat.from(this)
            val riskWarningChannel = NotificationChannel("RISK_WARNING", getString(R.string.notification_channel_risk_warning_name), IMPORTANCE_HIGH).apply {
                // The risk-warning channel's id and name are also given to XGPushConfig, so the
                // push SDK uses this channel for its notifications.
                XGPushConfig.notificationChannelID = this.id
                XGPushConfig.notificationChannelName = this.name.toString()
                enableLights(false)
                enableVibration(true)
            }
            val marketNewsChannel = NotificationChannel("MARKET_NEWS", getString(R.string.notification_channel_market_news_name), IMPORTANCE_DEFAULT).apply {
                enableLights(false)
                enableVibration(false)
            }
            val transactionReminderChannel = NotificationChannel("TRANSACTION_REMINDER", getString(R.string.notification_channel_transaction_reminder_name), IMPORTANCE_HIGH).apply {
                enableLights(false)
                enableVibration(true)
            }

            // When a channel id already exists, Android keeps the user's existing importance
            // setting, so these calls only add missing channels or update their names.
            notificationManager.createNotificationChannels(listOf(riskWarningChannel, marketNewsChannel, transactionReminderChannel))
        }
    }

    private fun initWebView() {
        // From Android P onward, each non-main process that uses WebView needs its own
        // data-directory suffix. The call throws if WebView was already used in this process, and
        // that exception is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageName != Application.getProcessName()) {
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName())
            } catch (e: Exception) {}
        }
    }

    private fun initDatadog() {
        val builder = com.datadog.android.core.configuration.Configuration.Builder(true, true, false, true).trackInteractions().useViewTrackingStrategy(com.datadog.android.rum.tracking.ActivityViewTrackingStrategy(true))
        // Every domain in DomainHolder.domainList is marked as a first-party host, so Datadog
        // traces requests to those domains.
        val hostNames = DomainHolder.domainList.map { it.value }
        val configuration = builder.setFirstPartyHosts(hostNames).build()
        val credential = com.datadog.android.core.configuration.Credentials("", "RELEASE", "DEFAULT", "")

        com.datadog.android.Datadog.initialize(this, credential, configuration, com.datadog.android.privacy.TrackingConsent.GRANTED)
        val deviceId = DeviceIdProvider.getDeviceId(this)
        // With a token, the user id is "customerId_deviceId", for example "42_abc"; without a
        // token, it is just the device id.
        val userId = if (AccountSessionManager.getInstance().hasToken()) "${AccountSessionManager.getInstance().customer.id}_${deviceId}" else "${deviceId}"
        com.datadog.android.Datadog.setUserInfo(DeviceIdProvider.getDeviceId(this), userId)

        // 100f samples every RUM session; registerIfAbsent leaves any monitor that is already
        // registered in place.
        com.datadog.android.rum.GlobalRum.registerIfAbsent(com.datadog.android.rum.RumMonitor.Builder().sampleRumSessions(100f).build())
    }

    private fun refreshWidgets() {
        val widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(ComponentName(this, ListAppWidgetProvider::class.java))
        // Sends the refresh broadcast only when at least one list widget is placed on the home
        // screen.
        if (!widgetIds.isEmpty()) {
            sendBroadcast(Intent(AppHolder.getApp(), ListAppWidgetProvider::class.java).setAction("com.jaltano.widget.action.REFRESH_AUTO"))
        }
    }

    companion object
}
