package com.jaltano.activity;

import android.os.Bundle;

import com.jaltano.view.EditTextPlushView;
import com.jaltano.view.RecyclerViewBanner;
import com.jaltano.view.ViewFlipperPlush;

import butterknife.ButterKnife;
import one.big.R;

/**
 * A developer screen that shows the custom input, notice-flipper and banner views on their own,
 * to check how they look and behave. Views are bound by TestActivity_ViewBinding.
 */
public class TestActivity extends BaseActivity {

    EditTextPlushView test;
    EditTextPlushView test2;
    ViewFlipperPlush vfpAnnouncement;
    RecyclerViewBanner rvBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        ButterKnife.bind(this);
    }
}
