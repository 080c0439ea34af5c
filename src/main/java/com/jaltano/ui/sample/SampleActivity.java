package com.jaltano.ui.sample;

import android.os.Bundle;

import com.jaltano.account.AccountNavigator;
import com.jaltano.activity.BaseActivity;

import butterknife.ButterKnife;
import one.big.R;

/**
 * A developer screen with the two ways into login: the forced one (always opens the login screen)
 * and the normal one (opens it only when the session needs it). Clicks are bound by
 * SampleActivity_ViewBinding.
 */
public class SampleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
        ButterKnife.bind(this);
    }

    void onClickLogin() {
        AccountNavigator.navigateToLogin(this, true);
    }

    void onClickLogin2() {
        AccountNavigator.redirectToLogin(this);
    }
}
