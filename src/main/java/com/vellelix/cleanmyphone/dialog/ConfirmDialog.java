/*
 * Builds on BaseDialog: a centred card 85% of the screen width that zooms in on a dim background
 * and closes on outside taps by default. cancel is overridden so every cancel path (cancel button,
 * back, outside tap or a direct call) reaches onCancel, while confirm dismisses and reaches only
 * onConfirm. The text setters need the views made in createContentView, which the base constructor
 * has already run.
 */
package com.vellelix.cleanmyphone.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.utils.DeviceUtils;

/**
 * A title, a message and two buttons. The confirm button calls {@link Callback#onConfirm()};
 * the cancel button, back and an outside tap call {@link Callback#onCancel()}.
 */
public class ConfirmDialog extends BaseDialog {

    public interface Callback {
        void onConfirm();

        void onCancel();
    }

    private Callback callback;
    private TextView titleText;
    private TextView messageText;
    private TextView confirmButton;
    private TextView cancelButton;

    public ConfirmDialog(Context context, Callback callback) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER,
                dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT,
                ANIM_ZOOM, true, R.color.shared_dialog_dim);
        // Set after createContentView has run; the button listeners read it only when clicked, so
        // it is set by then.
        this.callback = callback;
    }

    /**
     * Most of the screen width, for the dialogs of this package.
     */
    static int dialogWidth(Context context) {
        // For example, a 1080 px wide screen gives 918 px.
        return DeviceUtils.getScreenWidth(context) * 85 / 100;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        titleText = (TextView) view.findViewById(R.id.tv_dialog_title);
        messageText = (TextView) view.findViewById(R.id.tv_dialog_message);
        confirmButton = (TextView) view.findViewById(R.id.tv_dialog_confirm);
        cancelButton = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss, not cancel, so the confirm path never reaches onCancel; the callback
                // runs after the dialog has started to close.
                dismiss();
                callback.onConfirm();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        return view;
    }

    @Override
    public void cancel() {
        super.cancel();
        callback.onCancel();
    }

    /**
     * Dialog.setTitle(int) lands here as well.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setConfirmText(int resId) {
        confirmButton.setText(resId);
    }

    public void setCancelText(int resId) {
        cancelButton.setText(resId);
    }

    /**
     * false keeps back and outside taps from closing the dialog, so only a button does.
     */
    public void setCloseable(boolean closeable) {
        // setCancelable(false) blocks back, and setOutsideCancelable(false) blocks both outside
        // touches and root taps.
        setCancelable(closeable);
        setOutsideCancelable(closeable);
    }
}
