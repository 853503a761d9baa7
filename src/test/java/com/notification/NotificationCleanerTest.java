/*
 * Tests drive the notification cleaner from start to end under Robolectric. A quiet-app choice is
 * stored in preferences and loaded back into static state. A listener service built by the helpers
 * is then handed StatusBarNotifications, and the tests check which ones it cancels and passes to
 * NotificationCounter and which it keeps in its static activeNotifications list. All helpers share
 * the Application set in setUp. The post helper copies the system's order: it adds the
 * notification to the shadow's active list, calls onNotificationPosted and then drains the main
 * looper.
 */
package com.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.notification.activity.QuietAppListActivity;
import com.notification.activity.QuietNotifyListActivity;
import com.notification.manager.NotificationCounter;
import com.notification.service.NotificationCleanService;
import com.notification.service.QuietNotificationListener;
import com.vellelix.cleanmyphone.MainCleanActivity;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.battery.BatteryScreenView;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The notification cleaner: quiet apps are chosen, their notifications are held and
 * counted, the held list opens them and "clean all" ends in the clean result.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {
    /**
     * SHOP is the package most tests make quiet, and CHAT stays unquiet outside the restart test,
     * so CHAT's notifications are the ones expected to stay shown.
     */
    private static final String SHOP = "com.example.shop";
    private static final String CHAT = "com.example.chat";

    private Application app;

    @Before
    public void setUp() {
        // Robolectric builds a fresh Application for each test, and the helpers use it for
        // settings, preferences and package manager shadows.
        app = RuntimeEnvironment.getApplication();
        // The held and shown lists are static and outlive one test in the same sandbox.
        NotificationCounter.getInstance().clear();
        QuietNotificationListener.activeNotifications.clear();
    }

    @Test
    public void homeTabOpensQuietAppsWhichAsksForAccess() {
        // setup() takes the activity through create, start and resume, so its layout is inflated
        // and its tabs can take touches.
        MainCleanActivity home = Robolectric.buildActivity(MainCleanActivity.class).setup().get();
        View tab = home.findViewById(R.id.tab_notification_clean);
        // The home tabs take touches (a tap is a down and an up in place), not clicks.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The shadow records intents the activity starts, and this takes the earliest one not yet
        // read.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(QuietAppListActivity.class.getName(), opened.getComponent().getClassName());

        // The activity is built with the very intent the tab started, so it sees the same extras
        // as a real launch.
        ActivityController<QuietAppListActivity> controller =
                Robolectric.buildActivity(QuietAppListActivity.class, opened).setup();
        QuietAppListActivity quiet = controller.get();
        // No listener access has been granted yet in this sandbox, so the access request row must
        // be visible.
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.ll_notify_access).getVisibility());
        quiet.findViewById(R.id.tv_notify_access_enable).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Back from the settings screen with access granted, the request is gone.
        grantAccess();
        // Pausing and resuming stands in for the return from settings, and the test expects the
        // access row to be checked again at that point.
        controller.pause().resume();
        assertEquals(View.GONE, quiet.findViewById(R.id.ll_notify_access).getVisibility());
    }

    @Test
    public void chosenQuietAppsSurviveRestart() throws Exception {
        // Only launchable apps are listed, and CHAT is the only one added, so openQuietApps
        // expects a single row at position 0.
        installLaunchable(CHAT);
        ListView list = openQuietApps();
        // Clicking row 0 toggles its check box and stores the choice, and isChecked reads the box
        // back from a freshly built row view.
        list.performItemClick(null, 0, 0);
        assertTrue(isChecked(list));

        // A restart empties memory; MyApplication then loads the stored choice.
        QuietAppListActivity.loadQuietApps(app);
        assertTrue(QuietAppListActivity.isQuietApp(CHAT));
        // A new activity instance must read the stored choice, so the reopened row is checked
        // again.
        list = openQuietApps();
        assertTrue(isChecked(list));

        // Unchecking is stored the same way.
        list.performItemClick(null, 0, 0);
        QuietAppListActivity.loadQuietApps(app);
        assertFalse(QuietAppListActivity.isQuietApp(CHAT));
    }

    @Test
    public void quietAppNotificationIsHeldAndCountedOthersStayShown() {
        grantAccess();
        makeQuiet(SHOP);
        // The charging screen view and its receiver are set up before anything is posted, so the
        // count label can be seen going from hidden to "1".
        BatteryScreenView screen = new BatteryScreenView(app);
        TextView count = (TextView) screen.createView().findViewById(R.id.tv_message_count);
        screen.registerReceiver();
        assertEquals(View.GONE, count.getVisibility());

        QuietNotificationListener listener = listener();
        // A quiet app's plain notification is expected to be cancelled from the shade and counted
        // once, with its title kept, and to stay out of activeNotifications.
        StatusBarNotification sale = post(listener, SHOP, 1, "Sale", null, false);
        assertFalse(isShown(listener, sale));
        assertEquals(1, NotificationCounter.getInstance().getUnreadCount(app));
        assertEquals("Sale", NotificationCounter.getInstance().getNotifications(app).get(0).title);
        assertTrue(QuietNotificationListener.activeNotifications.isEmpty());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());

        // CHAT is not quiet, so its notification stays in the shadow's list and is recorded under
        // the same key, while the held count stays at 1.
        StatusBarNotification hello = post(listener, CHAT, 2, "Hello", null, false);
        assertTrue(isShown(listener, hello));
        assertEquals(1, QuietNotificationListener.activeNotifications.size());
        assertEquals(hello.getKey(), QuietNotificationListener.activeNotifications.get(0).key);
        assertEquals(1, NotificationCounter.getInstance().getUnreadCount(app));
        // Both calls undo what createView and registerReceiver started, so nothing from this
        // screen runs on into the next test in the sandbox.
        screen.stopTimers();
        screen.unregister();
    }

    @Test
    public void heldListShowsThemAndOpensOneOnTap() {
        grantAccess();
        makeQuiet(SHOP);
        // SHOP needs a launcher activity, because a held notification without a content intent
        // opens the app's launch intent instead.
        installLaunchable(SHOP);
        QuietNotificationListener listener = listener();
        // The custom action makes the content intent easy to tell from an app launch, and
        // FLAG_IMMUTABLE is what recent Android targets require of a PendingIntent.
        PendingIntent open = PendingIntent.getActivity(app, 0,
                new Intent("com.example.shop.OPEN_ORDER"), PendingIntent.FLAG_IMMUTABLE);
        post(listener, SHOP, 1, "Order shipped", open, false);
        post(listener, SHOP, 2, "Sale", null, false);

        // Two notifications are posted in order, "Order shipped" (id 1) and then "Sale" (id 2),
        // and the list is expected to show the newest first.
        QuietNotifyListActivity held = Robolectric.buildActivity(QuietNotifyListActivity.class).setup().get();
        ListView list = (ListView) held.findViewById(R.id.lv_quiet_notifications);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Sale", ((TextView) newest.findViewById(R.id.tv_title)).getText().toString());

        // Without a content intent the app itself is opened.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SHOP, started.getComponent().getPackageName());
        // Opening an entry removes it from the held list, so one row is left.
        assertEquals(1, list.getAdapter().getCount());

        // Row 0 is now "Order shipped", and Robolectric records its PendingIntent's wrapped intent
        // as a started activity.
        list.performItemClick(null, 0, 0);
        assertEquals("com.example.shop.OPEN_ORDER", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, NotificationCounter.getInstance().getUnreadCount(app));
        // Once both entries are opened the count is 0 and the empty-state text shows.
        assertEquals(View.VISIBLE, held.findViewById(R.id.tv_notify_empty).getVisibility());
    }

    @Test
    public void cleanAllEmptiesListAndShowsResult() throws Exception {
        grantAccess();
        makeQuiet(SHOP);
        // One held notification makes the count label start at "1" when the screen registers.
        post(listener(), SHOP, 1, "Sale", null, false);
        BatteryScreenView screen = new BatteryScreenView(app);
        TextView count = (TextView) screen.createView().findViewById(R.id.tv_message_count);
        screen.registerReceiver();
        assertEquals("1", count.getText().toString());

        QuietNotifyListActivity held = Robolectric.buildActivity(QuietNotifyListActivity.class).setup().get();
        // Earlier starts are cleared so that the next started service read below is the one clean
        // all started.
        shadowOf(app).clearStartedServices();
        held.findViewById(R.id.tv_clean_all).performClick();
        // Draining the main looper lets posted work update the label and finish the activity
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, NotificationCounter.getInstance().getUnreadCount(app));
        assertEquals(View.GONE, count.getVisibility());
        assertTrue(held.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationCleanService.class.getName(), service.getComponent().getClassName());

        // The captured intent is replayed into a service Robolectric builds; startCommand(0, 1)
        // passes flags 0 and start id 1.
        Robolectric.buildService(NotificationCleanService.class, service).create().startCommand(0, 1);
        String expected = app.getString(R.string.all_notify_clean);
        // The loop polls for the result toast for at most 100 rounds. Each round sleeps 20 ms so
        // other threads can run, then advances the main looper by one second.
        for (int i = 0; i < 100 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        screen.stopTimers();
        screen.unregister();
    }

    @Test
    public void ongoingRepostedAndOwnNotificationsFollowTheRules() {
        makeQuiet(SHOP);
        QuietNotificationListener listener = listener();
        // An ongoing notification cannot be cancelled, so it stays shown even from a quiet app.
        StatusBarNotification music = post(listener, SHOP, 1, "Playing", null, true);
        assertTrue(isShown(listener, music));
        // The ongoing notification is not held, so nothing is counted.
        assertEquals(0, NotificationCounter.getInstance().getUnreadCount(app));

        // The same package and id give the same key, so the second post replaces the held entry:
        // the count stays 1 and the title is the newer one.
        post(listener, SHOP, 2, "Sale", null, false);
        post(listener, SHOP, 2, "Sale ends soon", null, false);
        assertEquals(1, NotificationCounter.getInstance().getUnreadCount(app));
        assertEquals("Sale ends soon", NotificationCounter.getInstance().getNotifications(app).get(0).title);

        // The app's own notification and CHAT's are kept shown. CHAT's id 4 is posted twice and
        // replaces its earlier entry, leaving two entries with the reposted one first.
        post(listener, app.getPackageName(), 3, "Resident", null, false);
        post(listener, CHAT, 4, "Hi", null, false);
        post(listener, CHAT, 4, "Hi again", null, false);
        assertEquals(2, QuietNotificationListener.activeNotifications.size());
        assertEquals("Hi again", QuietNotificationListener.activeNotifications.get(0).title);
    }

    @Test
    public void shownNotificationIsCancelledOnRequestAndDroppedWhenRemoved() {
        // No app is quiet here, so both notifications stay shown and recorded.
        QuietNotificationListener listener = listener();
        StatusBarNotification hello = post(listener, CHAT, 1, "Hello", null, false);
        StatusBarNotification news = post(listener, CHAT, 2, "News", null, false);

        // The charging screen's message page swipes one away.
        app.sendBroadcast(new Intent(QuietNotificationListener.ACTION_REMOVE_ACTIVE)
                .setPackage(app.getPackageName()).putExtra("package", CHAT)
                .putExtra("id", 1).putExtra("key", hello.getKey()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isShown(listener, hello));
        assertEquals(1, QuietNotificationListener.activeNotifications.size());

        // Calling the removal callback directly does what the system does when a notification goes
        // away, and it empties the recorded list.
        listener.onNotificationRemoved(news);
        assertTrue(QuietNotificationListener.activeNotifications.isEmpty());
    }

    private void grantAccess() {
        // This secure setting holds the flattened component names of listeners with notification
        // access, and writing one entry replaces any earlier value.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, QuietNotificationListener.class).flattenToString());
    }

    /** Stores the choice as QuietAppListActivity does and loads it as the app start does. */
    private void makeQuiet(String packageName) {
        // One package is written under "quiet_apps", replacing any earlier value, so each test has
        // exactly one quiet app; loading then fills the static set as app start would.
        PrefUtils.putString(app, "quiet_apps", packageName);
        QuietAppListActivity.loadQuietApps(app);
    }

    private void installLaunchable(String packageName) {
        // The activity name (package plus ".Main") only needs to exist in the shadow package
        // manager.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN action with the LAUNCHER category is what lets the package resolve as launchable.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ListView openQuietApps() throws Exception {
        QuietAppListActivity quiet = Robolectric.buildActivity(QuietAppListActivity.class).setup().get();
        ListView list = (ListView) quiet.findViewById(R.id.lv_quiet_apps);
        // The apps are read on a worker thread.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only one launchable app is installed in these tests, so any other count means the list
        // was read wrongly.
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }

    private static boolean isChecked(ListView list) {
        // A fresh row view comes from the adapter's data, not from whatever row is on screen.
        View row = list.getAdapter().getView(0, null, list);
        return ((CheckBox) row.findViewById(R.id.cb_quiet)).isChecked();
    }

    private static QuietNotificationListener listener() {
        // create() only runs onCreate; the service is never bound, so tests call its callbacks
        // themselves.
        return Robolectric.buildService(QuietNotificationListener.class).create().get();
    }

    /** Puts a notification on the status bar and tells the listener, as the system does. */
    private StatusBarNotification post(QuietNotificationListener listener, String packageName, int id,
            String title, PendingIntent contentIntent, boolean ongoing) {
        Notification notification = new Notification.Builder(app, "default")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(title + "!")
                .setContentIntent(contentIntent).setOngoing(ongoing).build();
        // With a null tag, the key depends on user, package, id and uid, so reposting the same
        // package and id yields the same key, which the replace cases rely on.
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification goes into the shadow's active list first, so that the listener can
        // cancel it there and isShown can find it.
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        shadow.addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        // Work the listener posts to the main thread runs before the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    private static boolean isShown(QuietNotificationListener listener, StatusBarNotification sbn) {
        // getActiveNotifications reads the shadow's list, from which cancelled notifications are
        // gone; entries are matched by key.
        for (StatusBarNotification shown : listener.getActiveNotifications()) {
            if (shown.getKey().equals(sbn.getKey())) {
                return true;
            }
        }
        return false;
    }
}
