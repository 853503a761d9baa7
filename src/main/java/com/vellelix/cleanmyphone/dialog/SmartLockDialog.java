package com.vellelix.cleanmyphone.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;

/**
 * Offers to turn on the charging screen saver.
 */
public class SmartLockDialog extends BaseDialog {
    /**
     * Source passed to BatterySaverUtils: 1 is a manual switch, 2 is enabling from a prompt.
     */
    private static final int SOURCE_PROMPT = 2;

    public SmartLockDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER,
                ConfirmDialog.dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT,
                ANIM_ZOOM, true, R.color.shared_dialog_dim);
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText(R.string.shared_smart_lock_title);
        ((TextView) view.findViewById(R.id.tv_dialog_message)).setText(R.string.shared_smart_lock_message);
        TextView enableButton = (TextView) view.findViewById(R.id.tv_dialog_confirm);
        enableButton.setText(R.string.shared_smart_lock_enable);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BatterySaverUtils.setEnabled(context, true, SOURCE_PROMPT);
                dismiss();
            }
        });
        TextView laterButton = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        laterButton.setText(R.string.shared_dialog_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
