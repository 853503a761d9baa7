/*
 * Starts UnlockBoostActivity in a new task with "show_ad" set to true, then finishes at once, so
 * it shows no content of its own.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.vellelix.cleanmyphone.base.BaseActivity;

public class CleanShortcutActivity extends BaseActivity {
    @Override
    public void initContent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 页面之间切换过渡动画
        overridePendingTransition(-1, -1);

        Intent intent = new Intent(context, UnlockBoostActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The started activity receives "show_ad" as true on every launch from here.
        intent.putExtra("show_ad", true);
        context.startActivity(intent);
        finish();

        // Called again after finish so the transition for this activity's exit gets the same
        // arguments as its entry.
        overridePendingTransition(-1, -1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and ignored while this activity is still open.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
