/*
 * Looks up each view MainActivity needs by id under the given root and assigns it to the matching
 * field, then clears those fields again on unbind. ButterKnife.bind in MainActivity.onCreate
 * creates this binder, so the views are set from that call on. A missing id or a view of the wrong
 * type makes the lookup fail, and the quoted field name identifies the field in the error.
 */
package com.jaltano;

import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.jaltano.ui.OTCNewOrderTipView;

import one.big.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null on unbind, which is how a second unbind is detected.
     */
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        // There is one lookup for each @BindView field in MainActivity. A new field there needs a
        // line here and a matching line in unbind.
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
        // Plain View fields use findRequiredView, which checks only that the view exists and not
        // its type.
        target.bottomTab = Utils.findRequiredView(source, R.id.bottom_tab,"field 'bottomTab'");
        target.indexTab = Utils.findRequiredView(source, R.id.tab_index,"field 'indexTab'");
        target.marketsTab = Utils.findRequiredView(source, R.id.tab_markets, "field 'marketsTab'");
        target.tradeTab = Utils.findRequiredView(source, R.id.tab_trade, "field 'tradeTab'");
        target.contractTab = Utils.findRequiredView(source, R.id.tab_contract, "field 'contractTab'");
        target.walletTab = Utils.findRequiredView(source, R.id.tab_wallet, "field 'walletTab'");
        target.marketsIv = Utils.findRequiredViewAsType(source, R.id.markets_icon, "field 'marketsIv'", LottieAnimationView.class);
        target.indexIv = Utils.findRequiredViewAsType(source, R.id.index_icon, "field 'indexIv'", LottieAnimationView.class);
        target.tradeIv = Utils.findRequiredViewAsType(source, R.id.trade_icon, "field 'tradeIv'", LottieAnimationView.class);
        target.contractIv = Utils.findRequiredViewAsType(source, R.id.contract_icon, "field 'contractIv'", LottieAnimationView.class);
        target.walletIv = Utils.findRequiredViewAsType(source, R.id.wallet_icon, "field 'walletIv'", LottieAnimationView.class);
        target.marketsTv = Utils.findRequiredViewAsType(source, R.id.markets_text, "field 'marketsTv'", TextView.class);
        target.tradeTv = Utils.findRequiredViewAsType(source, R.id.trade_text, "field 'tradeTv'", TextView.class);
        target.contractTv = Utils.findRequiredViewAsType(source, R.id.contract_text, "field 'contractTv'", TextView.class);
        target.walletTv = Utils.findRequiredViewAsType(source, R.id.wallet_text, "field 'walletTv'", TextView.class);
        target.indexTv = Utils.findRequiredViewAsType(source, R.id.index_text, "field 'indexTv'", TextView.class);
        target.midBtnSpaceHolderView = Utils.findRequiredView(source,R.id.midBtnSpaceHolderView,"field 'midBtnSpaceHolderView'");
        target.otcOrderTipView = Utils.findRequiredViewAsType(source,R.id.newOTCOrderTipView,"field 'otcOrderTipView'",OTCNewOrderTipView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind fails here instead of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every bound field is nulled so that MainActivity no longer refers to the views after
        // unbind.
        target.drawerLayout = null;
        target.bottomTab = null;
        target.indexTab = null;
        target.marketsTab = null;
        target.tradeTab = null;
        target.contractTab = null;
        target.walletTab = null;
        target.marketsIv = null;
        target.indexIv = null;
        target.tradeIv = null;
        target.contractIv = null;
        target.walletIv = null;
        target.marketsTv = null;
        target.tradeTv = null;
        target.contractTv = null;
        target.walletTv = null;
        target.indexTv = null;
        target.midBtnSpaceHolderView = null;
        target.otcOrderTipView = null;
    }
}
