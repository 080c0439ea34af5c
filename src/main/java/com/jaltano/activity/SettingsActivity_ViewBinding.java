/*
 * Connects SettingsActivity's bound fields and its domain-row click handler to views in an
 * inflated layout, and undoes that. The constructor looks up each id in source through
 * Utils.findRequired* and keeps the domain row so unbind() can detach the listener it set.
 * unbind() nulls the target reference first, so each binding can be cleared only once.
 */
package com.jaltano.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import one.big.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    /**
     * Kept only so unbind() can remove the click listener installed on this view.
     */
    private View domainLayoutView;

    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        target.back = Utils.findRequiredViewAsType(source, R.id.back, "field 'back'", ImageView.class);
        target.language = Utils.findRequiredView(source, R.id.language, "field 'language'");
        target.languageNameTv = Utils.findRequiredViewAsType(source, R.id.language_name, "field 'languageNameTv'", TextView.class);
        target.colorLayout = Utils.findRequiredView(source, R.id.settings_color, "field 'colorLayout'");
        target.colorValue = Utils.findRequiredViewAsType(source, R.id.settings_color_value, "field 'colorValue'", TextView.class);
        target.vFiatPrice = Utils.findRequiredView(source, R.id.fiat_price, "field 'vFiatPrice'");
        target.tvFiatPrice = Utils.findRequiredViewAsType(source, R.id.fiat_price_name, "field 'tvFiatPrice'", TextView.class);
        target.domainNameTv = Utils.findRequiredViewAsType(source, R.id.domainNameTv, "field 'domainNameTv'", TextView.class);
        target.exit = Utils.findRequiredView(source, R.id.exit, "field 'exit'");
        target.diagnosis = Utils.findRequiredView(source, R.id.diagnosis, "field 'diagnosis'");

        View view;
        view = Utils.findRequiredView(source, R.id.domainLayout, "method 'onDomainLayoutClick'");
        domainLayoutView = view;
        // DebouncingOnClickListener drops repeat clicks that arrive before the previous one has
        // been handled, so a quick double tap does not open two domain sheets.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v,this);
                target.onDomainLayoutClick();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsActivity target = this.target;
        // A second unbind() finds target already null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.back = null;
        target.language = null;
        target.languageNameTv = null;
        target.colorLayout = null;
        target.colorValue = null;
        target.vFiatPrice = null;
        target.tvFiatPrice = null;
        target.domainNameTv = null;
        target.exit = null;
        target.diagnosis = null;

        // Removing the listener stops the view from holding the activity that the listener
        // captured.
        domainLayoutView.setOnClickListener(null);
        domainLayoutView = null;
    }
}
