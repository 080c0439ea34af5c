package com.jaltano.ui.transfer

import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.AccountAmount
import com.jaltano.model.AssetsAccounts
import com.jaltano.model.BindingAssetBalance
import com.jaltano.model.MarginAccount
import com.jaltano.model.MixinOAuthState
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ioToMain
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import org.jetbrains.anko.startActivity

object TransferHelper {

    private var mixinReady = false
    private lateinit var assetsAccounts: AssetsAccounts

    fun setMixinReady(ready: Boolean) {
        mixinReady = ready
    }

    fun isMixinReady() = mixinReady

    /**
     * Returns null and starts loading when the accounts have not been loaded yet.
     */
    fun getAssetsAccounts(): AssetsAccounts? {
        if (::assetsAccounts.isInitialized) {
            return assetsAccounts
        }
        loadAssetsAccounts()
        return null
    }

    fun loadAssetsAccounts(
        onLoaded: (() -> Unit)? = null,
        onFailed: ((t: Throwable) -> Unit)? = null,
    ): Disposable {
        return Single.create<AssetsAccounts> { emitter ->
            val result = JaltanoApi.getInstance().getAllCategories()
            if (!emitter.isDisposed)
                emitter.onSuccess(result)
        }.ioToMain().subscribe({
            assetsAccounts = it
            setMixinReady(true)
            onLoaded?.invoke()
        }, {
            onFailed?.invoke(it)
        })
    }

    /**
     * 获取两个账户都支持的资产
     */
    fun getMatchedAssets(
        account1: TransferTypeInner,
        account2: TransferTypeInner
    ): List<AssetsAccounts.AssetEntry> {
        val assetList1 = when (account1) {
            TransferTypeInner.FUND -> assetsAccounts.fundAssets
            TransferTypeInner.XN -> assetsAccounts.spotAssets
            TransferTypeInner.OTC -> assetsAccounts.otcAssets
            TransferTypeInner.COFFER -> assetsAccounts.cofferAssets
            TransferTypeInner.MARGIN -> assetsAccounts.marginAssets
            TransferTypeInner.CONTRACT -> assetsAccounts.contractAssets
            TransferTypeInner.MIXIN -> assetsAccounts.mixinAssets
            else -> throw RuntimeException()
        }
        val assetList2 = when (account2) {
            TransferTypeInner.FUND -> assetsAccounts.fundAssets
            TransferTypeInner.XN -> assetsAccounts.spotAssets
            TransferTypeInner.OTC -> assetsAccounts.otcAssets
            TransferTypeInner.COFFER -> assetsAccounts.cofferAssets
            TransferTypeInner.MARGIN -> assetsAccounts.marginAssets
            TransferTypeInner.CONTRACT -> assetsAccounts.contractAssets
            TransferTypeInner.MIXIN -> assetsAccounts.mixinAssets
            else -> throw RuntimeException()
        }

        val matchedAssets: MutableList<AssetsAccounts.AssetEntry> = mutableListOf()

        assetList1.forEach asset@{
            val matchedAsset = assetList2.find { accountAsset ->
                // 任意一方是 mixin 的时候应该比较符号
                if (account1 == TransferTypeInner.MIXIN || account2 == TransferTypeInner.MIXIN) {
                    return@find it.symbol == accountAsset.symbol
                }
                // 否则比较 id
                return@find it.id == accountAsset.id
            } ?: return@asset
            // 如果任意一方是 mixin 则保证 TransferAsset 在 mixin 里
            matchedAssets.add(
                if (account1 == TransferTypeInner.MIXIN)
                    it
                else
                    matchedAsset
            )
        }
        return matchedAssets
    }

    fun getMixinAssetName(symbol: String): String? {
        return assetsAccounts.mixinAssets.find { it.symbol == symbol }?.guid
    }

    fun canTransferAsset(
        from: TransferTypeInner,
        to: TransferTypeInner,
        symbol: String
    ): Boolean {
        val asset1 = findAccountAsset(from, symbol)
        val asset2 = findAccountAsset(to, symbol)

        return (asset1?.transferOutEnabled ?: false) && (asset2?.transferInEnabled ?: false)
    }

    fun getAccountsHoldingAsset(symbol: String): List<TransferTypeInner> {
        val accounts = mutableListOf<TransferTypeInner>()
        if (assetsAccounts.fundAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.FUND)
        }
        if (assetsAccounts.spotAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.XN)
        }
        if (assetsAccounts.otcAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.OTC)
        }
        if (assetsAccounts.cofferAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.COFFER)
        }
        if (assetsAccounts.marginAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.MARGIN)
        }
        if (assetsAccounts.contractAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.CONTRACT)
        }
        if (assetsAccounts.mixinAssets.any { it.symbol == symbol }) {
            accounts.add(TransferTypeInner.MIXIN)
        }
        return accounts
    }

    fun findAccountAsset(account: TransferTypeInner, name: String): AssetsAccounts.AssetEntry? {
        val assets = when (account) {
            TransferTypeInner.FUND -> assetsAccounts.fundAssets
            TransferTypeInner.XN -> assetsAccounts.spotAssets
            TransferTypeInner.OTC -> assetsAccounts.otcAssets
            TransferTypeInner.COFFER -> assetsAccounts.cofferAssets
            TransferTypeInner.MARGIN -> assetsAccounts.marginAssets
            TransferTypeInner.CONTRACT -> assetsAccounts.contractAssets
            TransferTypeInner.MIXIN -> assetsAccounts.mixinAssets
            else -> null
        }
        return assets?.find { it.symbol == name }
    }

    fun loadAccountAmount(
        act: BaseActivity, asset: String,
        callback: (accounts: AccountAmount) -> Unit
    ) {
        val dialog = LoadingDialog(act)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        val disposable = Single.create<AccountAmount> { emitter ->
            val result = JaltanoApi.getInstance().getTagDetail(asset)
            if (!emitter.isDisposed) emitter.onSuccess(result)
        }.ioToMain()
            .doOnSubscribe { subscription ->
                dialog.setOnCancelListener {
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe({ callback.invoke(it) }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
            })
        act.addDisposable(disposable)
    }

    fun openTransfer(
        act: BaseActivity,
        toType: TransferTypeInner, assetSymbol: String, assetName: String? = null,
        fromType: TransferTypeInner = TransferTypeInner.FUND,
        mixinAssetName: String? = null,
        whereFrom: String = "normal",
        goTransfer: Boolean = false
    ) {
        if (AccountSessionManager.getInstance().hasCustomerFlag() &&
            (fromType == TransferTypeInner.OTC ||
                    fromType == TransferTypeInner.COFFER ||
                    fromType == TransferTypeInner.MARGIN ||
                    fromType == TransferTypeInner.MIXIN ||
                    toType == TransferTypeInner.OTC ||
                    toType == TransferTypeInner.COFFER ||
                    toType == TransferTypeInner.MARGIN ||
                    toType == TransferTypeInner.MIXIN)
        ) {
            return
        }
        val dialog = LoadingDialog(act)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        act.addDisposable(loadAssetsAccounts({
            if (redirectIfModuleDisabled(toType, assetSymbol, dialog, act)) {
                return@loadAssetsAccounts
            }
            if (toType == TransferTypeInner.MARGIN && assetSymbol == "") {
                openMarginTransfer(act, dialog, whereFrom)
                return@loadAssetsAccounts
            }
            if (openIfAssetNotTransferable(fromType, toType, assetSymbol, act, dialog, whereFrom, goTransfer)) {
                return@loadAssetsAccounts
            }
            loadTransferAccounts(
                act, fromType, assetSymbol, assetName, mixinAssetName,
                toType, dialog, whereFrom, goTransfer
            )
        }, {
            dialog.dismiss()
            if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
        }))
    }

    /**
     * When the target module is unavailable, opens the transfer to the first other
     * account holding the asset whose module is available instead.
     */
    private fun redirectIfModuleDisabled(
        toType: TransferTypeInner, assetSymbol: String,
        dialog: LoadingDialog, act: BaseActivity
    ): Boolean {
        if (toType == TransferTypeInner.XN && ModuleStatusMonitor.isModuleDisabled("") ||
            toType == TransferTypeInner.MARGIN && ModuleStatusMonitor.isModuleDisabled("") ||
            toType == TransferTypeInner.OTC && ModuleStatusMonitor.isModuleDisabled("") ||
            toType == TransferTypeInner.CONTRACT && ModuleStatusMonitor.isModuleDisabled("contract") ||
            toType == TransferTypeInner.COFFER && ModuleStatusMonitor.isModuleDisabled("")
        ) {
            val symbol = if (assetSymbol.isBlank()) "" else assetSymbol
            val availableType = getAccountsHoldingAsset(symbol)
                .filter { it != TransferTypeInner.FUND }
                .find {
                    it == TransferTypeInner.XN && !ModuleStatusMonitor.isModuleDisabled("") ||
                            it == TransferTypeInner.OTC && !ModuleStatusMonitor.isModuleDisabled("") ||
                            it == TransferTypeInner.COFFER && !ModuleStatusMonitor.isModuleDisabled("") ||
                            it == TransferTypeInner.CONTRACT && !ModuleStatusMonitor.isModuleDisabled("contract")
                }
            dialog.dismiss()
            if (availableType != null) {
                openTransfer(act, availableType, symbol)
            }
            return true
        }
        return false
    }

    private fun openIfAssetNotTransferable(
        fromType: TransferTypeInner, toType: TransferTypeInner, assetSymbol: String,
        act: BaseActivity, dialog: LoadingDialog, whereFrom: String, goTransfer: Boolean
    ): Boolean {
        if (!canTransferAsset(fromType, toType, assetSymbol)) {
            val disposable = Single.create<MixinOAuthState.State> { emitter ->
                val mixinState = if (AccountSessionManager.getInstance().hasCustomerFlag()) {
                    MixinOAuthState.State.UNAUTHORIZED
                } else {
                    JaltanoApi.getInstance().securityLevel.state
                }
                if (!emitter.isDisposed) {
                    emitter.onSuccess(mixinState)
                }
            }
                .ioToMain()
                .doOnSubscribe { subscription ->
                    dialog.setOnCancelListener {
                        if (!subscription.isDisposed) {
                            subscription.dispose()
                        }
                    }
                }
                .doFinally { dialog.dismiss() }
                .subscribe({
                    val authorized = it == MixinOAuthState.State.AUTHORIZED
                    act.startActivity<TransferActivity>()
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
                })
            act.addDisposable(disposable)
            return true
        }
        return false
    }

    private fun openMarginTransfer(act: BaseActivity, dialog: LoadingDialog, whereFrom: String) {
        val disposable = Single.create<MarginAccount> { emitter ->
            val result = JaltanoApi.getInstance().getHistoryRecords(null)
            if (!emitter.isDisposed) {
                if (result.isEmpty()) {
                    emitter.onError(RuntimeException("margin_empty"))
                } else {
                    emitter.onSuccess(result.first())
                }
            }
        }
            .ioToMain()
            .doOnSubscribe { subscription ->
                dialog.setOnCancelListener {
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe({
                openTransfer(
                    act, TransferTypeInner.MARGIN, it.baseAsset.symbol, it.name,
                    whereFrom = whereFrom
                )
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    if (it.message == "margin_empty") {
                        act.showToast(R.string.error_asset_cant_transfer, 1)
                    } else {
                        ErrorToaster.showError(it, act, "")
                    }
                }
            })
        act.addDisposable(disposable)
    }

    private fun loadTransferAccounts(
        act: BaseActivity, fromType: TransferTypeInner, assetSymbol: String,
        assetName: String?, mixinAssetName: String?, toType: TransferTypeInner,
        dialog: LoadingDialog, whereFrom: String, goTransfer: Boolean
    ) {
        val disposable = Single.create<Array<Any>> { emitter ->
            val fromAccount = when (fromType) {
                TransferTypeInner.FUND -> JaltanoApi.getInstance().getTagInfo(assetSymbol)
                TransferTypeInner.XN -> JaltanoApi.getInstance().getInviteInfo(assetSymbol)
                TransferTypeInner.OTC -> JaltanoApi.getInstance().getBankAccount(assetSymbol)
                TransferTypeInner.COFFER -> JaltanoApi.getInstance().getInviteCode(assetSymbol)
                TransferTypeInner.MARGIN -> JaltanoApi.getInstance().getHistoryRecords(assetName)[0]
                TransferTypeInner.CONTRACT -> JaltanoApi.getInstance().getPromotion(assetSymbol)
                TransferTypeInner.MIXIN -> JaltanoApi.getInstance().getDevice(mixinAssetName)
                else -> Any()
            }
            val toAccount = when (toType) {
                TransferTypeInner.FUND -> JaltanoApi.getInstance().getTagInfo(assetSymbol)
                TransferTypeInner.XN -> JaltanoApi.getInstance().getInviteInfo(assetSymbol)
                TransferTypeInner.OTC -> JaltanoApi.getInstance().getBankAccount(assetSymbol)
                TransferTypeInner.COFFER -> JaltanoApi.getInstance().getInviteCode(assetSymbol)
                TransferTypeInner.MARGIN -> JaltanoApi.getInstance().getHistoryRecords(assetName)[0]
                TransferTypeInner.CONTRACT -> JaltanoApi.getInstance().getPromotion(assetSymbol)
                TransferTypeInner.MIXIN -> JaltanoApi.getInstance().getDevice(mixinAssetName)
                else -> Any()
            }
            val mixinState = if (AccountSessionManager.getInstance().hasCustomerFlag()) {
                MixinOAuthState.State.UNAUTHORIZED
            } else {
                JaltanoApi.getInstance().securityLevel.state
            }
            if (!emitter.isDisposed) {
                emitter.onSuccess(arrayOf<Any>(fromAccount, toAccount, mixinState))
            }
        }
            .ioToMain()
            .doOnSubscribe { subscription ->
                dialog.setOnCancelListener {
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe({
                val mixinReady =
                    it[2] as MixinOAuthState.State == MixinOAuthState.State.AUTHORIZED
                // 从别人转移到 mixin 的时候要检测 mixin ready and transferable
                if (toType == TransferTypeInner.MIXIN || fromType == TransferTypeInner.MIXIN) {
                    if (!mixinReady) {
                        return@subscribe
                    }
                    val fromMixin = it[0] as? BindingAssetBalance
                    if (fromMixin != null && !(fromMixin.bindingAsset != null && fromMixin.transferable)) {
                        return@subscribe
                    }
                    val toMixin = it[1] as? BindingAssetBalance
                    if (toMixin != null && !(toMixin.bindingAsset != null && toMixin.transferable)) {
                        return@subscribe
                    }
                }
                act.startActivity<TransferActivity>(
                    "to_type" to toType,
                    "from_account" to it[0],
                    "from_type" to fromType,
                    (if (toType == TransferTypeInner.MARGIN) "to_margin_account" else "to_account") to it[1],
                    "mixin_ready" to mixinReady,
                    "where_from" to whereFrom,
                    "asset_name" to assetSymbol,
                    "lock_asset" to goTransfer
                )
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
            })
        act.addDisposable(disposable)
    }

    fun openMixinTransfer(act: BaseActivity, symbol: String) {
        if (!mixinReady) {
            val dialog = LoadingDialog(act)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            act.addDisposable(loadAssetsAccounts({
                dialog.dismiss()
                val mixinName = getMixinAssetName(symbol)
                if (mixinName != null) {
                    openTransfer(act, TransferTypeInner.MIXIN, symbol, mixinAssetName = mixinName)
                }
            }, {
                dialog.dismiss()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
            }))
        } else {
            val mixinName = getMixinAssetName(symbol)
            if (mixinName != null) {
                openTransfer(act, TransferTypeInner.MIXIN, symbol, mixinAssetName = mixinName)
            }
        }
    }

    fun startMixinTransfer(act: BaseActivity, mixin: BindingAssetBalance) {
        if (mixin.bindingAsset == null || !mixin.transferable) {
            return
        }
        openTransfer(
            act,
            TransferTypeInner.MIXIN,
            mixin.bindingAsset!!.asset.symbol,
            null, fromType = TransferTypeInner.FUND,
            mixinAssetName = mixin.bindingAsset!!.guid // mixinAssetName
        )
    }

    fun openTransferSimple(
        act: BaseActivity, toType: TransferTypeInner,
        assetSymbol: String, assetName: String?
    ) =
        openTransfer(
            act, toType, assetSymbol = assetSymbol, assetName = assetName,
            fromType = TransferTypeInner.FUND
        )
}
