/*
 * onCreate sets the layout and title, initContent finds the text field and wires the send button,
 * and send checks the text and passes it to an e-mail app.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.TitleUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;

/**
 * Sends the text the user writes to the feedback address through an e-mail app.
 */
public class FeedBackActivity extends BaseActivity {
    private EditText feedbackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        TitleUtils.setTitle(activity, R.string.title_feedback);
    }

    @Override
    public void initContent() {
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        findViewById(R.id.bt_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Empty text is refused; otherwise an e-mail app gets the text and this screen closes.
     */
    private void send() {
        // Trimmed, so text of only spaces or line breaks counts as empty and is refused.
        String text = feedbackEdit.getText().toString().trim();
        if (text.length() == 0) {
            ToastUtils.show(context, R.string.feedback_empty);
            return;
        }
        // ACTION_SENDTO with a mailto address lets only apps that handle mail offer themselves.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_feedback));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown every time, even when one mail app would be picked by default.
        startActivity(Intent.createChooser(intent, getString(R.string.feedback_choose_app)));
        // The screen closes right after the chooser starts, so it also closes if the user cancels
        // the chooser.
        finish();
    }
}
