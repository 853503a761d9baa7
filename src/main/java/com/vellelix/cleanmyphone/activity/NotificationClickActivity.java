/*
 * Sets no layout: onCreate reads the extras, acts and finishes in the same call, so the user sees
 * at most the toast. A missing "id" reads as 0 and a missing "delete" as false; every id but 3001
 * only closes the screen.
 */
package com.vellelix.cleanmyphone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.notification.NotificationHelper;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;

/**
 * Receives the taps (and dismissals, "delete") of the app's notifications and acts by the
 * notification "id", then closes at once. 3001: the charging notification, whose tap turns the
 * charging screen saver on.
 */
public class NotificationClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", 0);
        boolean delete = intent.getBooleanExtra("delete", false);
        switch (id) {
            case 3001:
                // Cancelled on both tap and dismissal, so the charging notification never stays
                // after either.
                NotificationHelper.cancelNotification(this, id);
                if (!delete) {
                    BatterySaverUtils.setEnabled(this, true, 0);
                    ToastUtils.show(this, R.string.ad_saving_model_btn_enable_succeed);
                }
                break;
            default:
                break;
        }
        finish();
    }
}
