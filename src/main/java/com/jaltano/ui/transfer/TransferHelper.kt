/*
 * Finds which wallet accounts support an asset and opens the transfer screen between two of them.
 * A successful loadAssetsAccounts fills the shared assetsAccounts cache and sets mixinReady, and
 * every lookup method reads that cache, so one load must have succeeded before they are called.
 * openTransfer is the main path: it reloads the cache, then either branches off (module under
 * maintenance, margin or mixin with no asset, asset not transferable) or fetches both account
 * balances plus the mixin authorization state and starts TransferActivity with them as extras.
 * Each request shows a LoadingDialog that disposes the request when cancelled and is dismissed
 * when the request ends, and hands its Disposable to the activity.
 */
package com.jaltano.ui.transfer

import com.jaltano.JaltanoApi
import com.jaltano.account.session.AccountSessionManager
import com.jaltano.activity.BaseActivity
import com.jaltano.app.ModuleStatusMonitor
import com.jaltano.dialog.LoadingDialog
import com.jaltano.manager.TokenExpiryHandler
import com.jaltano.model.WalletAccounts
import com.jaltano.model.AssetCategories
import com.jaltano.model.BindingAssetBalance
import com.jaltano.model.MarginAccount
import com.jaltano.model.AuthorizationStatus
import com.jaltano.util.ErrorToaster
import com.jaltano.util.ioToMainSingle
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import one.big.R
import org.jetbrains.anko.startActivity

object TransferHelper {

    /** Java callers reach the object as TransferHelper.instance. */
    @JvmField
    val instance: TransferHelper = this

    /**
     * Set to true only after a successful load has assigned assetsAccounts. openMixinTransfer
     * reads this flag to decide whether it must load first, and nothing in this object sets it
     * back to false.
     */
    private var mixinReady = false
    /**
     * Shared cache for every lookup below. Reading it before the first successful load throws
     * UninitializedPropertyAccessException, so getMatchedAssets, getMixinAssetGuid,
     * canTransferAsset and getAccountsHoldingAsset all need a prior load.
     */
    private lateinit var assetsAccounts: AssetCategories

    fun setMixinReady(ready: Boolean) {
        mixinReady = ready
    }

    fun isMixinReady() = mixinReady

    /**
     * Returns null and starts loading when the accounts have not been loaded yet.
     */
    fun getAssetsAccounts(): AssetCategories? {
        // The first call returns null and only starts the request. Later calls get the cached
        // value once the load has succeeded, and that value is not refreshed unless
        // loadAssetsAccounts runs again.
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
        // The API call runs inside the emitter, so nothing is requested until subscribe. The
        // isDisposed check skips delivering a result after the caller has disposed.
        return Single.create<AssetCategories> { emitter ->
            val result = JaltanoApi.getInstance().getUserAccounts()
            if (!emitter.isDisposed)
                emitter.onSuccess(result)
        }.ioToMainSingle().subscribe({
            // The cache is assigned before mixinReady is raised and before onLoaded runs, so
            // callbacks can read the lookup methods straight away. A failure leaves any earlier
            // cache and the flag unchanged.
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
        account1: TransferType,
        account2: TransferType
    ): List<AssetCategories.AssetEntry> {
        // Maps each account type to its list in the cache. Any type not listed here throws, and so
        // does the second mapping below.
        val assetList1 = when (account1) {
            TransferType.FUND -> assetsAccounts.fund
            TransferType.XN -> assetsAccounts.spot
            TransferType.OTC -> assetsAccounts.otc
            TransferType.COFFER -> assetsAccounts.coffer
            TransferType.MARGIN -> assetsAccounts.margin
            TransferType.CONTRACT -> assetsAccounts.contract
            TransferType.MIXIN -> assetsAccounts.mixin
            else -> throw RuntimeException()
        }
        val assetList2 = when (account2) {
            TransferType.FUND -> assetsAccounts.fund
            TransferType.XN -> assetsAccounts.spot
            TransferType.OTC -> assetsAccounts.otc
            TransferType.COFFER -> assetsAccounts.coffer
            TransferType.MARGIN -> assetsAccounts.margin
            TransferType.CONTRACT -> assetsAccounts.contract
            TransferType.MIXIN -> assetsAccounts.mixin
            else -> throw RuntimeException()
        }

        val matchedAssets: MutableList<AssetCategories.AssetEntry> = mutableListOf()

        // The result follows the order of the first list, and find keeps only the first match in
        // the second list. Entries with no counterpart are skipped through return@asset.
        assetList1.forEach asset@{
            val matchedAsset = assetList2.find { accountAsset ->
                // 任意一方是 mixin 的时候应该比较符号
                if (account1 == TransferType.MIXIN || account2 == TransferType.MIXIN) {
                    // When either side is MIXIN, entries are matched by symbol. Otherwise they are
                    // matched by id. For example, FUND entry id 5 pairs with XN entry id 5 even if
                    // their symbols differ.
                    return@find it.symbol == accountAsset.symbol
                }
                // 否则比较 id
                return@find it.id == accountAsset.id
            } ?: return@asset
            // 如果任意一方是 mixin 则保证 TransferAsset 在 mixin 里
            matchedAssets.add(
                if (account1 == TransferType.MIXIN)
                    it
                else
                    matchedAsset
            )
        }
        return matchedAssets
    }

    fun getMixinAssetGuid(symbol: String): String? {
        // Returns null when no mixin entry has this symbol. Callers treat null as "no mixin
        // transfer possible".
        return assetsAccounts.mixin.find { it.symbol == symbol }?.guid
    }

    fun canTransferAsset(
        from: TransferType,
        to: TransferType,
        symbol: String
    ): Boolean {
        // Both lookups go by symbol, so the asset must be listed in both accounts. A missing entry
        // counts as false.
        val fromAsset = findAccountAsset(from, symbol)
        val toAsset = findAccountAsset(to, symbol)

        // For example, FUND with transferOutEnabled=true and XN with transferInEnabled=false gives
        // false. Both flags must be true for the result to be true.
        return (fromAsset?.transferOutEnabled ?: false) && (toAsset?.transferInEnabled ?: false)
    }

    /**
     * The result is in a fixed order, FUND, XN, OTC, COFFER, MARGIN, CONTRACT, MIXIN, with each
     * type appearing at most once. redirectIfModuleDisabled relies on that order when it takes the
     * first usable account.
     */
    fun getAccountsHoldingAsset(symbol: String): List<TransferType> {
        val accounts = mutableListOf<TransferType>()
        if (assetsAccounts.fund.any { it.symbol == symbol }) {
            accounts.add(TransferType.FUND)
        }
        if (assetsAccounts.spot.any { it.symbol == symbol }) {
            accounts.add(TransferType.XN)
        }
        if (assetsAccounts.otc.any { it.symbol == symbol }) {
            accounts.add(TransferType.OTC)
        }
        if (assetsAccounts.coffer.any { it.symbol == symbol }) {
            accounts.add(TransferType.COFFER)
        }
        if (assetsAccounts.margin.any { it.symbol == symbol }) {
            accounts.add(TransferType.MARGIN)
        }
        if (assetsAccounts.contract.any { it.symbol == symbol }) {
            accounts.add(TransferType.CONTRACT)
        }
        if (assetsAccounts.mixin.any { it.symbol == symbol }) {
            accounts.add(TransferType.MIXIN)
        }
        return accounts
    }

    fun findAccountAsset(account: TransferType, name: String): AssetCategories.AssetEntry? {
        // Unlike getMatchedAssets, an unlisted account type returns null here instead of throwing.
        val assets = when (account) {
            TransferType.FUND -> assetsAccounts.fund
            TransferType.XN -> assetsAccounts.spot
            TransferType.OTC -> assetsAccounts.otc
            TransferType.COFFER -> assetsAccounts.coffer
            TransferType.MARGIN -> assetsAccounts.margin
            TransferType.CONTRACT -> assetsAccounts.contract
            TransferType.MIXIN -> assetsAccounts.mixin
            else -> null
        }
        return assets?.find { it.symbol == name }
    }

    fun loadAccountAmount(
        act: BaseActivity, asset: String,
        callback: (accounts: WalletAccounts) -> Unit
    ) {
        // Touches outside the dialog don't cancel it. A cancel from the dialog disposes the
        // request through the listener set in doOnSubscribe.
        val dialog = LoadingDialog(act)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        val disposable = Single.create<WalletAccounts> { emitter ->
            val result = JaltanoApi.getInstance().getAccount(asset)
            if (!emitter.isDisposed) emitter.onSuccess(result)
        }.ioToMainSingle()
            .doOnSubscribe { subscription ->
                dialog.setOnCancelListener {
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe({ callback.invoke(it) }, {
                // Token-expiry handling gets the error first. The generic error message is shown
                // only when that handler reports it did not handle the error.
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
            })
        // Registering with the activity ties the request to the activity's disposables, so its
        // callbacks can be stopped along with the activity.
        act.addDisposable(disposable)
    }

    fun openTransfer(
        act: BaseActivity,
        toType: TransferType, assetSymbol: String, assetName: String? = null,
        fromType: TransferType = TransferType.FUND,
        mixinGuid: String? = null,
        whereFrom: String = "normal",
        goTransfer: Boolean = false
    ) {
        // For sessions with the customer flag, any transfer whose source or target is OTC, COFFER,
        // MARGIN or MIXIN returns silently, with no dialog and no message.
        if (AccountSessionManager.getInstance().hasCustomerFlag() &&
            (fromType == TransferType.OTC ||
                    fromType == TransferType.COFFER ||
                    fromType == TransferType.MARGIN ||
                    fromType == TransferType.MIXIN ||
                    toType == TransferType.OTC ||
                    toType == TransferType.COFFER ||
                    toType == TransferType.MARGIN ||
                    toType == TransferType.MIXIN)
        ) {
            return
        }
        val dialog = LoadingDialog(act)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        // The cache is always reloaded here, even if it was loaded before, so the checks below see
        // fresh transfer flags. The branches run in order and the first one that handles the
        // request stops the rest.
        act.addDisposable(loadAssetsAccounts({
            // This branch may call openTransfer again for another account, which reloads the cache
            // and shows a new dialog. That is why this dialog is dismissed inside the branch.
            if (redirectIfModuleDisabled(toType, assetSymbol, dialog, act)) {
                return@loadAssetsAccounts
            }
            // Margin with no symbol fetches the first margin account and re-enters openTransfer
            // with its base asset symbol and name.
            if (toType == TransferType.MARGIN && assetSymbol == "") {
                openMarginTransfer(act, dialog, whereFrom)
                return@loadAssetsAccounts
            }
            // Mixin with no symbol opens the screen with only to_type, without fetching balances.
            if (toType == TransferType.MIXIN && assetSymbol == "") {
                dialog.dismiss()
                act.startActivity<TransferActivity>("to_type" to toType)
                return@loadAssetsAccounts
            }
            // A non-transferable asset still opens the screen, only without account balances. Only
            // a transferable pair reaches loadTransferAccounts.
            if (openIfAssetNotTransferable(fromType, toType, assetSymbol, act, dialog, whereFrom, goTransfer)) {
                return@loadAssetsAccounts
            }
            loadTransferAccounts(
                act, fromType, assetSymbol, assetName, mixinGuid,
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
        toType: TransferType, assetSymbol: String,
        dialog: LoadingDialog, act: BaseActivity
    ): Boolean {
        // Each target type is checked against its own module's maintenance state; FUND and MIXIN
        // targets never branch here. The && binds tighter than ||, so each line is one (type,
        // module) pair.
        if (toType == TransferType.XN && ModuleStatusMonitor.isUnderMaintenance("") ||
            toType == TransferType.MARGIN && ModuleStatusMonitor.isUnderMaintenance("") ||
            toType == TransferType.OTC && ModuleStatusMonitor.isUnderMaintenance("") ||
            toType == TransferType.CONTRACT && ModuleStatusMonitor.isUnderMaintenance("contract") ||
            toType == TransferType.COFFER && ModuleStatusMonitor.isUnderMaintenance("")
        ) {
            // A blank symbol, such as "  ", collapses to an empty string before the lookup and the
            // recursive call.
            val symbol = if (assetSymbol.isBlank()) "" else assetSymbol
            val availableType = getAccountsHoldingAsset(symbol)
                .filter { it != TransferType.FUND }
                .find {
                    it == TransferType.XN && !ModuleStatusMonitor.isUnderMaintenance("") ||
                            it == TransferType.OTC && !ModuleStatusMonitor.isUnderMaintenance("") ||
                            it == TransferType.COFFER && !ModuleStatusMonitor.isUnderMaintenance("") ||
                            it == TransferType.CONTRACT && !ModuleStatusMonitor.isUnderMaintenance("contract")
                }
            dialog.dismiss()
            if (availableType != null) {
                openTransfer(act, availableType, symbol)
            }
            // Returns true even when no account qualifies. In that case the dialog closes and
            // nothing opens.
            return true
        }
        return false
    }

    private fun openIfAssetNotTransferable(
        fromType: TransferType, toType: TransferType, assetSymbol: String,
        act: BaseActivity, dialog: LoadingDialog, whereFrom: String, goTransfer: Boolean
    ): Boolean {
        if (!canTransferAsset(fromType, toType, assetSymbol)) {
            val disposable = Single.create<AuthorizationStatus.AuthorizationState> { emitter ->
                val mixinState = if (AccountSessionManager.getInstance().hasCustomerFlag()) {
                    AuthorizationStatus.AuthorizationState.UNAUTHORIZED
                } else {
                    JaltanoApi.getInstance().oauthMixin.state
                }
                if (!emitter.isDisposed) {
                    emitter.onSuccess(mixinState)
                }
            }
                .ioToMainSingle()
                .doOnSubscribe { subscription ->
                    dialog.setOnCancelListener {
                        if (!subscription.isDisposed) {
                            subscription.dispose()
                        }
                    }
                }
                .doFinally { dialog.dismiss() }
                .subscribe({
                    val authorized = it == AuthorizationStatus.AuthorizationState.AUTHORIZED
                    // No from_account or to_account extras are sent on this path. lock_asset
                    // carries goTransfer and asset_name carries the symbol.
                    act.startActivity<TransferActivity>(
                        "to_type" to toType,
                        "from_type" to fromType,
                        "mixin_ready" to authorized,
                        "where_from" to whereFrom,
                        "asset_name" to assetSymbol,
                        "lock_asset" to goTransfer
                    )
                }, {
                    if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
                })
            act.addDisposable(disposable)
            return true
        }
        return false
    }

    private fun openMarginTransfer(act: BaseActivity, dialog: LoadingDialog, whereFrom: String) {
        // An empty account list is turned into an error whose message is the marker checked in the
        // error handler below. The first account in the list is the one used.
        val disposable = Single.create<MarginAccount> { emitter ->
            val result = JaltanoApi.getInstance().getMarginAccounts(null).accounts
            if (!emitter.isDisposed) {
                if (result.isEmpty()) {
                    emitter.onError(RuntimeException("margin_empty"))
                } else {
                    emitter.onSuccess(result.first())
                }
            }
        }
            .ioToMainSingle()
            .doOnSubscribe { subscription ->
                dialog.setOnCancelListener {
                    if (!subscription.isDisposed) {
                        subscription.dispose()
                    }
                }
            }
            .doFinally { dialog.dismiss() }
            .subscribe({
                // Re-entering openTransfer with a non-empty symbol means the empty-symbol margin
                // branch cannot run again.
                openTransfer(
                    act, TransferType.MARGIN, it.baseAsset.symbol, it.name,
                    whereFrom = whereFrom
                )
            }, {
                if (!TokenExpiryHandler.handleTokenExpiry(it)) {
                    // The marker error shows a resource message instead of the generic error
                    // display.
                    if (it.message == "margin_empty") {
                        act.showLongErrorMessageRes(R.string.error_asset_cant_transfer)
                    } else {
                        ErrorToaster.showError(it, act, "")
                    }
                }
            })
        act.addDisposable(disposable)
    }

    private fun loadTransferAccounts(
        act: BaseActivity, fromType: TransferType, assetSymbol: String,
        assetName: String?, mixinGuid: String?, toType: TransferType,
        dialog: LoadingDialog, whereFrom: String, goTransfer: Boolean
    ) {
        // The result is an untyped array: index 0 is the source account, 1 is the target account
        // and 2 is the mixin authorization state. The subscriber casts by these positions, so the
        // order must stay in step.
        val disposable = Single.create<Array<Any>> { emitter ->
            val fromAccount = when (fromType) {
                TransferType.FUND -> JaltanoApi.getInstance().getFundAccount(assetSymbol)
                TransferType.XN -> JaltanoApi.getInstance().getSpotAccount(assetSymbol)
                TransferType.OTC -> JaltanoApi.getInstance().getOtcAccount(assetSymbol)
                TransferType.COFFER -> JaltanoApi.getInstance().getCofferAccount(assetSymbol)
                // Margin balances are looked up by assetName, not by symbol, and only the first
                // element is used. An empty result throws and reaches the error handler.
                TransferType.MARGIN -> JaltanoApi.getInstance().getMarginMarketBalances(assetName)[0]
                TransferType.CONTRACT -> JaltanoApi.getInstance().getContractAccount(assetSymbol)
                // Mixin accounts are looked up by mixinGuid, so a MIXIN side needs a guid from the
                // caller.
                TransferType.MIXIN -> JaltanoApi.getInstance().getMixinAccount(mixinGuid)
                else -> Any()
            }
            val toAccount = when (toType) {
                TransferType.FUND -> JaltanoApi.getInstance().getFundAccount(assetSymbol)
                TransferType.XN -> JaltanoApi.getInstance().getSpotAccount(assetSymbol)
                TransferType.OTC -> JaltanoApi.getInstance().getOtcAccount(assetSymbol)
                TransferType.COFFER -> JaltanoApi.getInstance().getCofferAccount(assetSymbol)
                TransferType.MARGIN -> JaltanoApi.getInstance().getMarginMarketBalances(assetName)[0]
                TransferType.CONTRACT -> JaltanoApi.getInstance().getContractAccount(assetSymbol)
                TransferType.MIXIN -> JaltanoApi.getInstance().getMixinAccount(mixinGuid)
                else -> Any()
            }
            val mixinState = if (AccountSessionManager.getInstance().hasCustomerFlag()) {
                AuthorizationStatus.AuthorizationState.UNAUTHORIZED
            } else {
                JaltanoApi.getInstance().oauthMixin.state
            }
            if (!emitter.isDisposed) {
                emitter.onSuccess(arrayOf<Any>(fromAccount, toAccount, mixinState))
            }
        }
            .ioToMainSingle()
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
                    it[2] as AuthorizationStatus.AuthorizationState == AuthorizationStatus.AuthorizationState.AUTHORIZED
                // 从别人转移到 mixin 的时候要检测 mixin ready and transferable
                if (toType == TransferType.MIXIN || fromType == TransferType.MIXIN) {
                    if (!mixinReady) {
                        return@subscribe
                    }
                    val fromMixin = it[0] as? BindingAssetBalance
                    if (fromMixin != null && !(fromMixin.bindingAsset != null && fromMixin.isTransferable)) {
                        return@subscribe
                    }
                    val toMixin = it[1] as? BindingAssetBalance
                    if (toMixin != null && !(toMixin.bindingAsset != null && toMixin.isTransferable)) {
                        return@subscribe
                    }
                }
                act.startActivity<TransferActivity>(
                    "to_type" to toType,
                    "from_account" to it[0],
                    "from_type" to fromType,
                    (if (toType == TransferType.MARGIN) "to_margin_account" else "to_account") to it[1],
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
        // When no load has succeeded yet, this loads first so that getMixinAssetGuid can read the
        // cache. An unknown symbol silently does nothing on either branch.
        if (!mixinReady) {
            val dialog = LoadingDialog(act)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            act.addDisposable(loadAssetsAccounts({
                dialog.dismiss()
                val mixinGuid = getMixinAssetGuid(symbol)
                if (mixinGuid != null) {
                    openTransfer(act, TransferType.MIXIN, symbol, mixinGuid = mixinGuid)
                }
            }, {
                dialog.dismiss()
                if (!TokenExpiryHandler.handleTokenExpiry(it)) ErrorToaster.showError(it, act, "")
            }))
        } else {
            val mixinGuid = getMixinAssetGuid(symbol)
            if (mixinGuid != null) {
                openTransfer(act, TransferType.MIXIN, symbol, mixinGuid = mixinGuid)
            }
        }
    }

    fun startMixinTransfer(act: BaseActivity, mixin: BindingAssetBalance) {
        // Only bound, transferable balances start a transfer. The source is FUND and the guid
        // comes from the binding so that loadTransferAccounts can fetch the mixin account.
        if (mixin.bindingAsset == null || !mixin.isTransferable) {
            return
        }
        openTransfer(
            act,
            TransferType.MIXIN,
            mixin.bindingAsset!!.asset.symbol,
            null, fromType = TransferType.FUND,
            mixinGuid = mixin.bindingAsset!!.guid // mixinGuid
        )
    }

    /**
     * Passes only symbol and name, so whereFrom stays "normal", goTransfer stays false and
     * mixinGuid stays null.
     */
    fun openTransferSimple(
        act: BaseActivity, toType: TransferType,
        assetSymbol: String, assetName: String?
    ) =
        openTransfer(
            act, toType, assetSymbol = assetSymbol, assetName = assetName,
            fromType = TransferType.FUND
        )
}
