/*
 * Sets up every dialog of the app the same way. A window-filling FrameLayout is tinted with the
 * background colour, the subclass view is placed in it, and a click on the root counts as a tap
 * outside the content. The subclass view is created inside the base constructor, and onStart and
 * onStop call onShow and onHide, where the optional zoom runs and is cleared.
 */
package com.vellelix.cleanmyphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.vellelix.cleanmyphone.R;

/**
 * A full-window dialog: the window is filled by a root layout (id root_layout) in the given
 * background colour, and the view from {@link #createContentView()} sits in it with the given
 * gravity and size. Tapping the root outside the content closes the dialog when outside cancel is
 * on. Subclasses get {@link #onShow()} and {@link #onHide()} each time it shows and hides.
 */
public abstract class BaseDialog extends Dialog {
    /**
     * The content zooms in from its centre; any other value shows it without animation.
     */
    public static final int ANIM_ZOOM = 1;

    protected Context context;
    private FrameLayout rootLayout;
    private View contentView;
    private int animation;
    /**
     * Read at click time by the root's listener, so changing it after construction takes effect.
     */
    private boolean outsideCancelable;

    /**
     * createContentView is called from here, so subclasses must not rely on their own fields
     * there; {@link #context} is already set.
     *
     * @param theme             dialog theme
     * @param gravity           where the content sits in the window
     * @param width             content width (a size in px or a LayoutParams constant)
     * @param height            content height
     * @param animation         {@link #ANIM_ZOOM}, or 0 for none
     * @param outsideCancelable whether a tap outside the content closes the dialog
     * @param backgroundColor   colour resource filling the window around the content
     */
    public BaseDialog(Context context, int theme, int gravity, int width, int height,
                      int animation, boolean outsideCancelable, int backgroundColor) {
        super(context, theme);
        this.context = context;
        this.animation = animation;

        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.dialog_base, null);
        rootLayout.setBackgroundColor(context.getResources().getColor(backgroundColor));
        // The window fills the screen, so the root catches the taps around the content.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BaseDialog.this.outsideCancelable) {
                    cancel();
                }
            }
        });

        // This runs before the subclass constructor body, so fields the subclass sets there are
        // still unset inside createContentView.
        contentView = createContentView();
        // Clicks inside the content must not reach the root's outside-tap handler.
        contentView.setClickable(true);
        // Example: ConfirmDialog passes 85% of the screen width, WRAP_CONTENT height and CENTER.
        rootLayout.addView(contentView, new FrameLayout.LayoutParams(width, height, gravity));
        setContentView(rootLayout);

        Window window = getWindow();
        // Transparent so only the root's colour shows around the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Also sets the field the root listener reads.
        setOutsideCancelable(outsideCancelable);
    }

    /**
     * Builds the dialog's own view.
     */
    protected abstract View createContentView();

    /**
     * Whether a tap outside the content closes the dialog.
     */
    public void setOutsideCancelable(boolean cancelable) {
        outsideCancelable = cancelable;
        // setCanceledOnTouchOutside covers touches outside the window itself; the field covers
        // taps on the root around the content.
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * Called each time the dialog comes on screen.
     */
    protected void onShow() {
        if (animation == ANIM_ZOOM) {
            // Grows from 80% to full size around the content's centre over 200 ms.
            ScaleAnimation zoom = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setDuration(200);
            contentView.startAnimation(zoom);
        }
    }

    /**
     * Called each time the dialog leaves the screen.
     */
    protected void onHide() {
        // Stops a zoom that is still running so it does not carry over into the next show.
        contentView.clearAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onShow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onHide();
    }
}
