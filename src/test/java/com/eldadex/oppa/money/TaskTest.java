/*
 * Tests TaskActivity's steps for an order: find and install, a 15-second run of the app, review,
 * like reviews and the third day. It also covers refusals when an order's money ran out, timing
 * checks that withhold pay, the review countdown, and the active and finished list fragments with
 * swipe-to-delete. Order state is re-read each time from DataBaseManager through stored(), and the
 * backend balance through balance(). open() puts the order in TaskHeap before launching
 * TaskActivity. comeBackAfter fakes time spent in the other app by rewriting TaskActivity's
 * private launchAppTime between stop and restart, so it must follow the click that left the
 * screen.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eldadex.oppa.money.api.Order;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.eldadex.oppa.money.ui.activity.TaskActivity;
import com.eldadex.oppa.money.utils.DataBaseManager;
import com.eldadex.oppa.money.utils.HelpersKt;
import com.eldadex.oppa.money.utils.TaskHeap;
import com.example.bottomnavigation.ui.ActiveTasksFragment;
import com.example.bottomnavigation.ui.FinishedTasksFragment;
import com.example.bottomnavigation.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TaskTest extends AppTestBase {
    /**
     * STORE is the Play Store page that the find-install and review buttons open for PKG.
     */
    private static final String B = "ord-beta", PKG = "com.example.beta",
            STORE = "https://play.google.com/store/apps/details?id=" + PKG + "&hl=ru";

    @Test
    public void doesEveryStepOfAnOrderTakenFromTheNewTasksList() throws Exception {
        startBackend(d -> d.addProperty("review_delay", ""));
        signIn("g-worker", "");
        ActivityController<MainActivity> main = launch(MainActivity.class, null);
        RecyclerView list = main.get().findViewById(R.id.tasksRV);
        // Five orders are offered; row() scrolls until the Beta Weather row is bound.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        row(list, "Beta Weather").findViewById(R.id.itemTaskLL).performClick();
        ActivityController<TaskActivity> c = launch(TaskActivity.class, shadowOf(main.get()).getNextStartedActivity());
        TaskActivity task = c.get();
        assertEquals("Beta Weather", text(task, R.id.titleTV));
        // The budget of 14 matches the balance once every step is done.
        assertEquals("Бюджет: 14 рублей", text(task, R.id.toolbarTV));

        click(task, R.id.findInstallBTN);
        assertEquals(STORE, waitForStarted(task).getDataString());
        assertFalse(stored(B).isTaskFinished());
        install(PKG);
        // With the package installed, coming back to the screen marks the search-install step
        // done.
        c.pause().stop().restart().start().resume();
        assertTrue(stored(B).getSearchInstallCompleted());

        click(task, R.id.start15secAppBTN);
        // The 15-second step launches the app by its package.
        assertEquals(PKG, shadowOf(task).getNextStartedActivity().getPackage());
        long before = System.currentTimeMillis();
        // 31 seconds away counts as a run; it pays 3.
        comeBackAfter(c, 31);
        waitFor(() -> stored(B).getStart15secCompleted());
        Order o = stored(B);
        // The third-day date is set at about the moment of completion, with one second of slack.
        assertTrue(o.getDate_third_day() >= before - 1000);
        // The review time falls about a minute later: between before plus 59 s and now plus 60 s.
        assertTrue(o.getReviewTime() >= before + 59_000 && o.getReviewTime() <= System.currentTimeMillis() + 60_000);
        // The same time is written to preferences as "id&millis,", the format the reminder alarm
        // reads.
        assertEquals("ord-beta&" + o.getReviewTime() + ",", AppPreferences.INSTANCE.getReviewTimes(app));
        assertEquals(3.0, balance("g-worker"), 0);

        click(task, R.id.writeReviewBTN);
        assertEquals(STORE, shadowOf(task).getNextStartedActivity().getDataString());
        comeBackAfter(c, 11);
        waitFor(() -> stored(B).getWriteReviewCompleted());
        click(task, R.id.likeReviewsBTN);
        comeBackAfter(c, 11);
        waitFor(() -> stored(B).getLikeReviewsCompleted());
        // Review and like together bring 3 up to 10.
        assertEquals(10.0, balance("g-worker"), 0);
        // Destroyed so that the third-day run opens a new screen.
        c.pause().stop().destroy();

        // The third day: the worker opens the stored order again from the active list
        stored(B).setDate_third_day(System.currentTimeMillis() - 4 * 86_400_000L);
        task = open(new DataBaseManager(app).activeTasks().get(0)).get();
        click(task, R.id.startThirdDayBTN);
        // The third-day step finishes the order, moves it to the finished list and brings the
        // balance to 14.
        waitFor(() -> stored(B).isTaskFinished());
        assertEquals(B, new DataBaseManager(app).finishedTasks().get(0).get_id());
        assertEquals(14.0, balance("g-worker"), 0);
    }

    @Test
    public void anOrderWhoseMoneyRanOutIsRefusedOrClosed() {
        startBackend(null);
        signIn("g-other", "");
        // Signed in last, g-worker is the current user of the screens.
        signIn("g-worker", "");
        // Fetched while still offered to g-worker, before g-other takes it below.
        Order epsilon = listed("ord-epsilon");
        takeAndOpen("g-other", "ord-epsilon");

        TaskActivity task = open(epsilon).get();
        click(task, R.id.findInstallBTN);
        // Taking the order is refused: the screen closes with no_money_on_task and stores nothing.
        waitFor(task::isFinishing);
        assertEquals(app.getString(R.string.no_money_on_task), ShadowToast.getTextOfLatestToast());
        assertNull(stored("ord-epsilon"));

        // Taken before the money ran out: opening it again closes it
        new DataBaseManager(app).addToActiveTask(epsilon);
        task = open(epsilon).get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("К сожалению, в заказе закончились деньги.", dialog.getTitleView().getText().toString());
        Order o = stored("ord-epsilon");
        // Closing the order marks it finished together with its steps.
        assertTrue(o.isTaskFinished() && o.getSearchInstallCompleted() && o.getStartThirdDayCompleted());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(task.isFinishing());

        // a check that can't reach the backend closes nothing
        Order beta = listed(B);
        new DataBaseManager(app).addToActiveTask(beta);
        stopBackend();
        open(beta);
        // Time for the failed check to come back before the order is read; it must stay
        // unfinished.
        sleep(500);
        waitFor(() -> true);
        assertFalse(stored(B).isTaskFinished());
    }

    @Test
    public void stepsDoneTooSoonOrBeforeTheThirdDayAreNotPaid() throws Exception {
        startBackend(null);
        signIn("g-worker", "");
        Order beta = listed(B);
        // The order is taken straight through the api, with install already marked done below.
        api.readyToPerfom("captcha", B, "g-worker", "device-1", "", 5).blockingFirst();
        DataBaseManager db = new DataBaseManager(app);
        db.addToActiveTask(beta);
        db.setSearchInstallCompleted(beta);
        install(PKG);
        // Without the review delay, the review button is not held by a countdown.
        TaskHeap.review_delay = false;
        ActivityController<TaskActivity> c = open(db.activeTasks().get(0));
        TaskActivity task = c.get();

        click(task, R.id.start15secAppBTN);
        // Five seconds is too short: a dialog asks again and nothing is stored or paid.
        comeBackAfter(c, 5);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getTitleView().getText().toString().startsWith("Вы провели недостаточно времени"));
        sleep(300);
        waitFor(() -> true);
        assertFalse(stored(B).getStart15secCompleted());
        assertEquals(0.0, balance("g-worker"), 0);

        // Discards the launch from the first click so the next read sees the retry's launch.
        shadowOf(task).getNextStartedActivity();
        // The dialog's positive button launches the app again.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PKG, shadowOf(task).getNextStartedActivity().getPackage());
        comeBackAfter(c, 31);
        waitFor(() -> stored(B).getStart15secCompleted());
        // Kept for the toast that says when the third day opens.
        long date = stored(B).getDate_third_day();

        click(task, R.id.writeReviewBTN);
        comeBackAfter(c, 5);
        // Five seconds on the review page is refused with dont_try_to_hack_us; eleven seconds
        // pass.
        assertEquals(app.getString(R.string.dont_try_to_hack_us), ShadowToast.getTextOfLatestToast());
        click(task, R.id.writeReviewBTN);
        comeBackAfter(c, 11);
        waitFor(() -> stored(B).getWriteReviewCompleted());
        // The 15-second step and the review together give 8.
        assertEquals(8.0, balance("g-worker"), 0);

        click(task, R.id.startThirdDayBTN);
        // Before its date, the third-day button only toasts third_task followed by that date.
        assertEquals(app.getString(R.string.third_task) + HelpersKt.getFormattedDate(date), ShadowToast.getTextOfLatestToast());

        // Once the app is gone, the third-day step is marked completed with a toast that it can't
        // be completed, and its button reads "Готово".
        shadowOf(app.getPackageManager()).deletePackage(PKG);
        click(task, R.id.startThirdDayBTN);
        waitFor(() -> true);
        assertEquals(app.getString(R.string.you_deled_app_so_task_cant_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(stored(B).getStartThirdDayCompleted());
        assertEquals("Готово", text(task, R.id.startThirdDayBTN));
    }

    @Test
    public void withReviewDelayTheReviewStepWaitsForItsCountdown() {
        startBackend(null);
        signIn("g-worker", "");
        Order beta = listed(B);
        DataBaseManager db = new DataBaseManager(app);
        db.addToActiveTask(beta);
        db.setSearchInstallCompleted(beta);
        db.setStart15SecCompleted(beta);
        // The review opens two seconds from now, so the screen starts in its early state.
        db.setReviewTime(beta, System.currentTimeMillis() + 2000);
        TaskHeap.review_delay = true;
        TaskActivity task = open(db.activeTasks().get(0)).get();
        TextView timer = task.findViewById(R.id.timerTV);
        assertEquals("Еще рано выполнять", text(task, R.id.writeReviewBTN));
        waitFor(() -> timer.getVisibility() == View.VISIBLE);
        // At the end of the countdown the button reads write and the timer hides again.
        waitFor(() -> app.getString(R.string.write).equals(text(task, R.id.writeReviewBTN)));
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void activeAndFinishedListsShowStoredOrdersAndDeleteSwipedRows() {
        DataBaseManager db = new DataBaseManager(app);
        db.addToActiveTask(order("ord-alpha", "Alpha Notes", false));
        db.addToActiveTask(order(B, "Beta Weather", false));
        // Only gamma is finished, so it goes to the finished list and the other two to the active
        // one.
        db.addToActiveTask(order("ord-gamma", "Gamma Steps", true));
        long now = System.currentTimeMillis();
        // alpha's review time is one second past, beta's 2.5 seconds ahead, so only beta counts
        // down.
        AppPreferences.INSTANCE.setReviewTimees(app, "ord-alpha&" + (now - 1000) + ",ord-beta&" + (now + 2500) + ",");

        RecyclerView active = show(new ActiveTasksFragment()).findViewById(R.id.tasksRV);
        assertEquals(2, active.getAdapter().getItemCount());
        // loaded twice (view created, then resumed), with one swipe handler
        assertEquals(1, active.getItemDecorationCount());
        TextView beta = rowView(active, 0).findViewById(R.id.descriptionTV);
        assertEquals("Beta Weather", text(rowView(active, 0), R.id.titleTV));
        assertEquals("Активно", text(rowView(active, 1), R.id.descriptionTV));
        // beta shows a red countdown of one or two seconds left.
        waitFor(() -> beta.getText().toString().matches("00:0[12]"));
        assertEquals(ContextCompat.getColor(app, R.color.red), beta.getCurrentTextColor());
        // the row recycled for alpha mid-countdown: gray, and beta's countdown no longer writes in it
        RecyclerView.ViewHolder holder = active.findViewHolderForAdapterPosition(0);
        RecyclerView.Adapter adapter = active.getAdapter();
        // Rebinds beta's row holder to alpha (position 1) while beta's countdown still runs.
        adapter.bindViewHolder(holder, 1);
        // Waits past one tick of the countdown, which must not write into the rebound row.
        sleep(1100);
        waitFor(() -> true);
        assertEquals("Активно", beta.getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.text_gray), beta.getCurrentTextColor());
        // Back on beta after its time has passed: no countdown, gray "Активно".
        adapter.bindViewHolder(holder, 0);
        waitFor(() -> beta.getText().toString().equals("Активно"));
        assertEquals(ContextCompat.getColor(app, R.color.text_gray), beta.getCurrentTextColor());
        swipe(active, 0);
        assertEquals(1, active.getAdapter().getItemCount());
        assertEquals("Alpha Notes", text(rowView(active, 0), R.id.titleTV));
        // The swipe also deletes the order from the database.
        assertNull(stored(B));
        rowView(active, 0).findViewById(R.id.itemTaskLL).performClick();
        // Clicking a row makes its order the current task.
        assertEquals("ord-alpha", TaskHeap.getCurrentTask().get_id());

        View finished = show(new FinishedTasksFragment());
        // Help-group and rules rows stay hidden until setCheckedToGoogle is true, as the last line
        // shows.
        assertEquals("VVVGG", shown(finished));
        RecyclerView done = finished.findViewById(R.id.tasksRV);
        assertEquals(1, done.getItemDecorationCount());
        assertEquals("Gamma Steps", text(rowView(done, 0), R.id.titleTV));
        swipe(done, 0);
        assertEquals(0, done.getAdapter().getItemCount());
        // Swiping a finished row deletes it from the database too.
        assertTrue(db.finishedTasks().isEmpty());

        AppPreferences.INSTANCE.setCheckedToGoogle(app, true);
        assertEquals("VVVVV", shown(show(new FinishedTasksFragment())));
    }

    private ActivityController<TaskActivity> open(Order order) {
        // The intent carries no order; TaskActivity finds it in TaskHeap, set here first.
        TaskHeap.setCurrentTask(order);
        return launch(TaskActivity.class, new Intent(app, TaskActivity.class));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private Order stored(String id) {
        // A new DataBaseManager each call reads what was saved; an absent id gives null.
        return new DataBaseManager(app).getOrderById(id);
    }

    private Order listed(String id) {
        // Searches the orders currently offered to g-worker and fails the test when id isn't among
        // them.
        for (Order o : api.getOrdersToPerfom("g-worker", "device-1", "android", "", "1", 0, "", 5).blockingFirst().getOrders()) {
            if (o.get_id().equals(id)) return o;
        }
        throw new AssertionError(id + " not listed");
    }

    private static Order order(String id, String name, boolean finished) {
        // A bare order with only id, name and finished flag, enough for the list fragments.
        Order o = new Order();
        o.set_id(id);
        o.setName(name);
        o.setTaskFinished(finished);
        return o;
    }

    private void install(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity with a MAIN/LAUNCHER filter lets a launch intent for pkg resolve.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** The worker spent that many seconds in the other app, then came back to the task screen. */
    private static void comeBackAfter(ActivityController<TaskActivity> c, int seconds) throws Exception {
        c.pause().stop();
        java.lang.reflect.Field launched = TaskActivity.class.getDeclaredField("launchAppTime");
        launched.setAccessible(true);
        // Set between stop and restart, so on resume the screen measures the given time away: 31
        // gives now minus 31 000 ms.
        launched.set(c.get(), System.currentTimeMillis() - seconds * 1000L);
        c.restart().start().resume();
    }

    /** Shows a list fragment alone in a host activity. */
    private static View show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its view exists when returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> true);
        return fragment.requireView();
    }

    private static View row(RecyclerView list, String title) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // Scrolled first so the row at p is bound before it is read.
            list.scrollToPosition(p);
            waitFor(() -> true);
            View row = rowView(list, p);
            if (title.equals(text(row, R.id.titleTV))) return row;
        }
        throw new AssertionError(title + " not listed");
    }

    /** Drags the row across the list with the finger, as a worker swipes it away. */
    private static void swipe(RecyclerView list, int position) {
        View row = rowView(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of a tenth of the list's width each, along the middle of the row from x =
            // 10.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 10 + list.getWidth(), y, 0));
        // Two seconds of main-looper time let the swipe animation end and the removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Help, payout, referrals, help group and rules rows: V shown, G gone. */
    private static String shown(View root) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.helpLL, R.id.payoutLL, R.id.referalsLL, R.id.helpGroupLL, R.id.rulesLL}) {
            s.append(root.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        }
        return s.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
