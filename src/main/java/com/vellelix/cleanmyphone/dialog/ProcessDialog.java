/*
 * Centred, zoom-animated dialog whose content is built in createContentView. The views it finds
 * there are kept in fields that the public setters and addAction then fill. The two buttons each
 * close the dialog and then call the listener passed to the constructor. Action rows keep whatever
 * click listener they are given.
 */
package com.vellelix.cleanmyphone.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.model.ProcessInfo;

/**
 * Details of one running app: its icon and name, a message, extra action rows and the positive
 * and negative buttons. A button closes the dialog and then tells the listener.
 */
public class ProcessDialog extends BaseDialog {

    public interface Listener {
        void onNegative();

        void onPositive();
    }

    private Listener listener;
    private ImageView iconView;
    private TextView titleText;
    private TextView messageText;
    private LinearLayout actionLayout;
    private TextView positiveButton;
    private TextView negativeButton;

    public ProcessDialog(Context context, Listener listener) {
        // The width comes from ConfirmDialog.dialogWidth, so this dialog matches the confirm
        // dialog's width, and the height wraps the content.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER,
                ConfirmDialog.dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT,
                ANIM_ZOOM, true, R.color.shared_dialog_dim);
        this.listener = listener;
    }

    @Override
    protected View createContentView() {
        // Every view field is assigned only here, so the setters and addAction depend on this
        // method having run first.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_process, null);
        iconView = (ImageView) view.findViewById(R.id.iv_dialog_icon);
        titleText = (TextView) view.findViewById(R.id.tv_dialog_title);
        messageText = (TextView) view.findViewById(R.id.tv_dialog_message);
        actionLayout = (LinearLayout) view.findViewById(R.id.ll_dialog_actions);
        positiveButton = (TextView) view.findViewById(R.id.tv_dialog_confirm);
        negativeButton = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener always sees it
                // closed.
                dismiss();
                listener.onPositive();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onNegative();
            }
        });
        return view;
    }

    /**
     * Shows the app's icon and name in the head of the dialog.
     */
    public void setProcessInfo(ProcessInfo info) {
        // Only the icon and name of the ProcessInfo are shown; its memory and pids are not used
        // here.
        iconView.setImageDrawable(info.icon);
        titleText.setText(info.name);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setPositiveButton(int resId) {
        positiveButton.setText(resId);
    }

    public void setNegativeButton(int resId) {
        negativeButton.setText(resId);
    }

    /**
     * Adds a row with an icon and a text; the listener decides whether the dialog closes.
     */
    public void addAction(int textResId, int iconResId, View.OnClickListener listener) {
        // The row is inflated against actionLayout without being attached, so it gets that
        // layout's parameters; it is added on the last line of this method.
        View row = LayoutInflater.from(context).inflate(R.layout.view_dialog_action, actionLayout, false);
        ((ImageView) row.findViewById(R.id.iv_action_icon)).setImageResource(iconResId);
        ((TextView) row.findViewById(R.id.tv_action_title)).setText(textResId);
        // The row's listener does not dismiss the dialog, so it must call dismiss itself if the
        // dialog should close. Each call adds one more row, and nothing here removes rows.
        row.setOnClickListener(listener);
        actionLayout.addView(row);
    }
}
