/*
 * Shows the rate page; onCreate sets its layout and title, and initContent needs that layout in
 * place, since findViewById would otherwise return null for bt_rate.
 */
package com.vellelix.cleanmyphone.activity;

import android.os.Bundle;
import android.view.View;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.RateUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;

/**
 * Asks the user to rate the app. "Rate" opens the rate dialog.
 */
public class CommentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        TitleUtils.setTitle(activity, R.string.title_comment);
    }

    @Override
    public void initContent() {
        findViewById(R.id.bt_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap opens a new dialog; nothing here tracks whether one is already showing.
                RateUtils.showRateDialog(context);
            }
        });
    }
}
