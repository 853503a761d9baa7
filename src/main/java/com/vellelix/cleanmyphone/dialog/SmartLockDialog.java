/*
 * A ConfirmDialog whose confirm button turns on the charging screen saver through
 * BatterySaverUtils, marked with the prompt source. Cancel does nothing, and all the texts are set
 * in the constructor.
 */
package com.vellelix.cleanmyphone.dialog;

import android.content.Context;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;

/**
 * Offers to turn on the charging screen saver.
 */
public class SmartLockDialog extends ConfirmDialog {
    /**
     * Source passed to BatterySaverUtils: 1 is a manual switch, 2 is enabling from a prompt.
     */
    private static final int SOURCE_PROMPT = 2;

    public SmartLockDialog(final Context context) {
        super(context, new Callback() {
            @Override
            public void onConfirm() {
                // Passing the prompt source rather than the manual one tells BatterySaverUtils
                // that the saver was enabled from this dialog.
                BatterySaverUtils.setEnabled(context, true, SOURCE_PROMPT);
            }

            // "Later" only closes the dialog and changes no setting.
            @Override
            public void onCancel() {
            }
        });
        setTitle(R.string.shared_smart_lock_title);
        setMessage(context.getString(R.string.shared_smart_lock_message));
        setConfirmText(R.string.shared_smart_lock_enable);
        setCancelText(R.string.shared_dialog_later);
    }
}
