/*
 * Tests the reminder path. A boot broadcast makes BootReceiver start CheckChangeStatusService,
 * which schedules a daily RTC_WAKEUP alarm for the Alarm receiver. Alarm's onReceive posts
 * reminders for the third day and for the review under notification id 1, the review one after the
 * backend answers. MyFirebaseMessagingService posts pushes under the same id. Notifications sent
 * from background threads are awaited by polling without running the main looper, while
 * main-looper work is run explicitly with idle() where the test needs it.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.eldadex.oppa.money.api.Order;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.eldadex.oppa.money.receiver.Alarm;
import com.eldadex.oppa.money.receiver.BootReceiver;
import com.eldadex.oppa.money.service.CheckChangeStatusService;
import com.eldadex.oppa.money.service.MyFirebaseMessagingService;
import com.eldadex.oppa.money.utils.DataBaseManager;
import com.eldadex.oppa.money.utils.TaskHeap;
import com.example.bottomnavigation.ui.ActiveTasksFragment;
import com.example.bottomnavigation.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderTest extends AppTestBase {
    /**
     * One day in milliseconds, 86 400 000: the alarm's repeat interval and the span used to
     * backdate stored steps.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void bootStartsTheServiceWhichSetsTheDailyAlarmThatCancelCancels() {
        // A package-replaced broadcast starts no service; only the boot broadcast below does.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf((android.app.Application) app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the manifest receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(CheckChangeStatusService.class.getName(), started.getComponent().getClassName());

        // Taken before the service runs, so "today" is the day the alarm was chosen on.
        long before = System.currentTimeMillis();
        // Creating the service and delivering a start command is what schedules the alarm.
        Robolectric.buildService(CheckChangeStatusService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(DAY, alarm.getIntervalMs());
        assertEquals(Alarm.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The first run is tomorrow, at a time between 15:00 and 18:59.
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(before);
        Calendar chosen = Calendar.getInstance();
        // Going back one DAY from the trigger gives the day the alarm was set: a trigger at 16:30
        // tomorrow gives 16:30 today, same day of year, hour 16.
        chosen.setTimeInMillis(alarm.getTriggerAtMs() - DAY);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), chosen.get(Calendar.DAY_OF_YEAR));
        assertTrue(chosen.get(Calendar.HOUR_OF_DAY) >= 15 && chosen.get(Calendar.HOUR_OF_DAY) <= 18);

        // CancelAlarm removes the alarm scheduled above, leaving none.
        new Alarm().CancelAlarm(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAlarmRemindsOfTheThirdDayAndOfTheReviewWhileTheBackendAsks() {
        startBackend(null);
        signIn("g-worker", "");
        DataBaseManager db = new DataBaseManager(app);
        long now = System.currentTimeMillis();
        // Stored before the due order: one with a third-day step not opened yet (its date is 0),
        // and one without that step, opened four days ago and so finished. Neither gets the
        // third-day reminder.
        Order[] orders = new Order[3];
        String[] ids = {"ord-gamma", "ord-alpha", "ord-beta"};
        for (int i = 0; i < ids.length; i++) {
            takeAndOpen("g-worker", ids[i]);
            // Each order is fetched from the api after being taken and stored as active, in the
            // order of ids.
            db.addToActiveTask(orders[i] = api.getOrder("g-worker", ids[i], "", 5).blockingFirst().getOrder());
        }
        db.setSearchInstallCompleted(orders[1]);
        db.setStart15SecCompleted(orders[1]);
        db.setDate3dayCompleted(orders[1], now - 4 * DAY);
        // ord-beta's 15-second step is backdated four days, which makes its third day due.
        db.completed15Secs("ord-beta", now - 4 * DAY);
        // Review times are kept as "id&millis," entries; ord-beta's lies one minute in the past,
        // so its review is due.
        AppPreferences.INSTANCE.setReviewTimees(app, "ord-beta&" + (now - 60_000) + ",");
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // As Android does for each broadcast, a new receiver (Robolectric's manifest one is made
        // before the backend is started).
        new Alarm().onReceive(app, new Intent(app, Alarm.class));
        // The third-day reminder comes from the alarm's own thread, the review one after the answer.
        awaitNotification(notifications);
        assertEquals(app.getString(R.string.time_to_open_third_day), text(notifications.getNotification(1)));
        // Posting the third-day reminder also makes ord-beta the current task.
        assertEquals("ord-beta", TaskHeap.getCurrentTask().get_id());
        // The review reminder replaces the third-day one under the same id 1.
        waitFor(() -> app.getString(R.string.time_to_review).equals(text(notifications.getNotification(1))));

        // Kept to be launched later, as the tap on the reminder.
        Intent tapped = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();

        // Once the review is done the backend answers isNeed_push false: only the third-day one.
        api.perfomReview("ord-beta", "g-worker", "device-1", "", 5).blockingFirst();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        new Alarm().onReceive(app, new Intent(app, Alarm.class));
        awaitNotification(notifications);
        assertEquals(app.getString(R.string.time_to_open_third_day), text(notifications.getNotification(1)));
        // The getOrder answer is delivered through the main looper: wait for it, then run it.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        // Still the third-day text: the answer for the reviewed order posted no review reminder.
        assertEquals(app.getString(R.string.time_to_open_third_day), text(notifications.getNotification(1)));

        // Tapping the reminder opens the main screen on the active tasks tab.
        MainActivity main = launch(MainActivity.class, tapped).get();
        BottomNavigationView navigation = main.findViewById(R.id.bottom_navigation);
        assertEquals(app.getString(R.string.active_tasks),
                navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle().toString());
        ActiveTasksFragment active = (ActiveTasksFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Three orders were stored; the active list shows two of them.
        assertEquals(2, ((RecyclerView) active.requireView().findViewById(R.id.tasksRV)).getAdapter().getItemCount());
        // Opening the main screen from the reminder also starts CheckChangeStatusService.
        assertEquals(CheckChangeStatusService.class.getName(), shadowOf((android.app.Application) app)
                .getNextStartedService().getComponent().getClassName());

        // With the backend gone the review check fails without an unhandled error.
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected instead of thrown, so the
        // assertion below can see them.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        stopBackend();
        new Alarm().onReceive(app, new Intent(app, Alarm.class));
        // Time for the request to the stopped backend to fail before its result is run on the main
        // looper.
        sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset before asserting so that the handler doesn't outlive this test.
        RxJavaPlugins.reset();
        assertTrue(unhandled.isEmpty());
    }

    @Test
    public void aPushMessagePostsItsTitleAndMessage() {
        // The push's data travels as intent extras read by the service.
        Intent message = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "sender-1").putExtra("title", "Новые задания").putExtra("message", "Зайдите");
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // A push is posted under id 1, like the reminders.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("Новые задания", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Зайдите", text(n));
        // Tapping the push opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // a notification payload without a body is only logged
        Intent bodiless = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("from", "sender-1").putExtra("gcm.notification.body", (String) null);
        // A start id of 2 for a second command; the test only requires that this payload posts and
        // throws nothing.
        Robolectric.buildService(MyFirebaseMessagingService.class, bodiless).create().startCommand(0, 2);
    }

    /** Waits, without running the main looper, for a notification posted from another thread. */
    private static void awaitNotification(ShadowNotificationManager notifications) {
        // Gives up after ten seconds; the caller's assertion then fails on a missing notification.
        long end = System.currentTimeMillis() + 10_000;
        while (notifications.getNotification(1) == null && System.currentTimeMillis() < end) sleep(20);
    }

    private static String text(Notification n) {
        // Returns null when nothing is posted, so waitFor can poll before a post; a missing text
        // becomes the string "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
