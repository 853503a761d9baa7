/*
 * Checks two drawer screens. FeedBackActivity refuses empty text with a toast; otherwise it starts
 * a chooser around a mailto intent and finishes. SettingsMoreActivity's switches decide what
 * ResidentNtfService does when a power-connected broadcast arrives, so the service is created
 * before any broadcast is sent. Each switch change is followed by powerConnected, and its effect
 * is read from the notification manager or from the views added to the window manager.
 */
package com.vellelix.cleanmyphone.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.service.ResidentNtfService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;

/** The drawer's screens: feedback by e-mail, and the settings the charging screen obeys. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void feedbackIsSentByEmailAndRefusedWhenEmpty() {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        feedback.findViewById(R.id.bt_send).performClick();
        assertEquals(feedback.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        // A refused send starts no activity and keeps the screen open.
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("  Boost is slow  ");
        feedback.findViewById(R.id.bt_send).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does. The body
        // arrives with its surrounding spaces trimmed.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + feedback.getString(R.string.feedback_email), mail.getDataString());
        assertEquals("Boost is slow", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void chargingScreenObeysTheSettingsSwitches() throws Exception {
        // Creating the service, with no start command, is enough for it to react to the broadcasts
        // below.
        ServiceController<ResidentNtfService> service = Robolectric.buildService(ResidentNtfService.class).create();
        SettingsMoreActivity settings = Robolectric.buildActivity(SettingsMoreActivity.class).setup().get();
        Switch saver = (Switch) settings.findViewById(R.id.sw_screen_saver);
        Switch notify = (Switch) settings.findViewById(R.id.sw_power_notify);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Defaults: the charging offer is on and the screen saver is off.
        assertTrue(notify.isChecked() && !saver.isChecked());

        // Saver off, offer switched off: charging shows nothing.
        notify.performClick();
        // The click above turned the offer off, so nothing should be posted.
        powerConnected();
        assertNull(nm.getNotification(3001));
        // Offer on: charging offers the saver in a notification.
        notify.performClick();
        powerConnected();
        assertNotNull(nm.getNotification(3001));
        // With the saver still off, no window holding the charging screen's pager is added.
        assertNull(chargingScreen());

        // Saver and 24 h clock on: charging shows the screen saver with a 24 h clock.
        saver.performClick();
        // Turning on the 24 h clock after the saver means the screen shown by the next broadcast
        // uses both settings.
        settings.findViewById(R.id.sw_clock_24).performClick();
        powerConnected();
        View screen = chargingScreen();
        TextView time = (TextView) screen.findViewById(R.id.tv_time);
        // Polls up to 100 times, 20 ms apart, running due main-thread tasks until the clock text
        // is filled.
        for (int i = 0; i < 100 && time.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_time_ampm).getVisibility());
        service.destroy();
    }

    private View chargingScreen() {
        // Looks through every view the shadow window manager holds and returns the first one that
        // contains the pager, or null when none was added.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (window.findViewById(R.id.viewpager) != null) {
                return window;
            }
        }
        return null;
    }

    private void powerConnected() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Moving the main looper 100 ms runs the receivers and whatever they post shortly after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
