/*
 * Keeps a target view enabled only while every watched EditText holds text, and can dim it to half
 * alpha when it is disabled. watch registers this watcher on each field and checks them once right
 * away; each later edit checks all fields again through afterTextChanged.
 */
package com.jaltano.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框验证
 */
public class InputValidationWatcher implements TextWatcher {
    private View target;
    private List<EditText> inputs;

    private boolean alphaWhenDisabled;
    /**
     * When false, the target stays disabled even once every field has text.
     */
    private boolean enableWhenValid;

    /**
     * @param target 待控制的View实例
     * @param validation true -- 设置View的Enabled状态和alpha属性
     *                   false -- 设置View的Enabled状态为false
     */
    public InputValidationWatcher(View target, boolean validation) {
        this(target, true, validation);
    }

    /**
     * @param target 待控制的View实例
     * @param alphaWhenDisabled 当enabled状态为false是是否设置alpha属性为0.5
     * @param validation true -- 设置View的Enabled状态和alpha属性
     *                   false -- 设置View的Enabled状态为false
     */
    public InputValidationWatcher(View target, boolean alphaWhenDisabled, boolean validation) {
        if (target == null) throw new IllegalArgumentException("The view is empty");
        this.target = target;
        this.alphaWhenDisabled = alphaWhenDisabled;
        this.enableWhenValid = validation;
    }

    /**
     * 需验证的输入框
     */
    public void watch(EditText... editTexts) {
        // Repeated calls add more fields, and passing the same EditText twice registers this
        // listener on it twice.
        if (editTexts == null) return;
        if (inputs == null) {
            inputs = new ArrayList<>(editTexts.length);
        }
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(this);
            inputs.add(editText);
        }
        // Sets the initial state without waiting for an edit; the argument is not read.
        afterTextChanged(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (inputs == null) return;
        for (EditText editText : inputs) {
            // One empty field is enough to disable the target; whitespace counts as text.
            if ("".equals(editText.getText().toString())) {
                setEnabledState(false);
                return;
            }
        }
        if (enableWhenValid)
            setEnabledState(true);
        else
            setEnabledState(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void setEnabledState(boolean enable) {
        // Returns early when the state already matches, so alpha is not reapplied, and a target
        // that is already disabled keeps whatever alpha it had.
        if (enable == target.isEnabled()) return;

        if (enable && enableWhenValid) {
            target.setEnabled(true);
            if (alphaWhenDisabled)
                target.setAlpha(1F);
        } else {
            target.setEnabled(false);
            if (alphaWhenDisabled)
                target.setAlpha(0.5F);
        }
    }
}
