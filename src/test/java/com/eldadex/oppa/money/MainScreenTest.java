/*
 * Each test starts the backend replacement, often with changed data, signs a worker in through the
 * API and launches MainActivity, then waits on the main looper until the loaded values show.
 * Together they cover which new orders stay listed, the ad and YouTube fallbacks for an empty
 * list, a failed load, tab switching across recreation, the copy, share and rules rows, and the
 * rate dialog. Row views come from laying the list out as a full screen, and shown reads the
 * fragment in the container.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldadex.oppa.money.api.Order;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.eldadex.oppa.money.preferences.Prices;
import com.eldadex.oppa.money.service.CheckChangeStatusService;
import com.eldadex.oppa.money.ui.activity.RulesActivity;
import com.eldadex.oppa.money.ui.activity.TaskActivity;
import com.eldadex.oppa.money.utils.DataBaseManager;
import com.eldadex.oppa.money.utils.TaskHeap;
import com.example.bottomnavigation.ui.ActiveTasksFragment;
import com.example.bottomnavigation.ui.FinishedTasksFragment;
import com.example.bottomnavigation.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void mainScreenShowsBalancePricesAndTheNewTasksLeftToDo() {
        // Adds a lottery id to the default data so the run can check that it is stored once.
        startBackend(d -> d.addProperty("lottery_id", "77"));
        String myId = signIn("g-main", "");
        // Taking ord-alpha on the backend, as another device would, removes it from the new list.
        takeAndOpen("g-main", "ord-alpha");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.gamma";
        // Adding the package to the shadow package manager makes the app see gamma as installed.
        shadowOf(app.getPackageManager()).installPackage(installed);
        Order stored = new Order();
        stored.set_id("ord-delta");
        stored.setBundle("com.example.delta");
        // Delta is saved as an active task in the local database.
        new DataBaseManager(app).addToActiveTask(stored);

        MainActivity main = launch(MainActivity.class, null).get();
        TextView coins = main.findViewById(R.id.coinsCountTV);
        RecyclerView tasks = main.findViewById(R.id.tasksRV);
        // the balance comes from getMyInfoEmployer and again with the orders
        waitFor(() -> "3.0".equals(coins.getText().toString()) && tasks.getAdapter() != null
                && AppPreferences.INSTANCE.getMyReferalId(app) != null);
        // ord-alpha is taken, gamma installed, delta stored: epsilon and beta are left, newest first
        assertEquals(2, tasks.getAdapter().getItemCount());
        assertEquals("Epsilon Quiz", rowTitle(tasks, 0));
        assertEquals("Beta Weather", rowTitle(tasks, 1));

        // The promo saved for this worker is its backend _id.
        assertEquals(myId, AppPreferences.INSTANCE.getMyReferalId(app));
        // Commission and minimum transfer come from getMyInfoEmployer's answer, which holds both
        // fields.
        assertEquals("5", AppPreferences.INSTANCE.getCommission(app));
        assertEquals("20", AppPreferences.INSTANCE.getMinTransfer(app));
        // The prices are read back as the app saved them from the backend's data.
        assertEquals(3, Prices.INSTANCE.getMinimalPrice(app));
        assertEquals(5, Prices.INSTANCE.getReviewPrice(app));
        assertEquals(4, Prices.INSTANCE.getThirdDayPrice(app));
        assertEquals(2, Prices.INSTANCE.getGoodReviewTopPrice(app));
        assertEquals(10, Prices.INSTANCE.getPercentForReferal(app));
        // the list loaded twice (view created, then resumed): the lottery id is kept once
        assertEquals(",77,", AppPreferences.INSTANCE.getLotteryIds(app));
        // Opening the main screen starts CheckChangeStatusService, which sets the daily alarm.
        assertEquals(CheckChangeStatusService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        // Row 1 is Beta Weather; tapping it hands the order over through TaskHeap and opens
        // TaskActivity.
        rowView(tasks, 1).findViewById(R.id.itemTaskLL).performClick();
        Intent task = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("ord-beta", TaskHeap.getCurrentTask().get_id());
    }

    @Test
    public void anEmptyListFallsBackToTheAdThenYoutubeThenTheEmptyText() {
        // Indexed by step: 0 expects the ad row, 1 the first YouTube title, and 2 null for the
        // empty text.
        String[] expected = {"Rewarded Ad", "Рецепт дня", null};
        for (int step = 0; step < 3; step++) {
            final int s = step;
            // startBackend replaces the previous round's server, so every step begins from the
            // default data.
            startBackend(d -> {
                d.add("orders", new JsonArray());
                // Only step 0 turns the rewarded ad on; step 1 keeps the default YouTube orders,
                // and step 2 empties them as well.
                d.addProperty("showRewarded", s == 0);
                if (s == 2) d.add("youtubeOrders", new JsonArray());
            });
            // Each round signs in again against its new server.
            signIn("g-empty", "");
            MainActivity main = launch(MainActivity.class, null).get();
            RecyclerView tasks = main.findViewById(R.id.tasksRV);
            TextView empty = main.findViewById(R.id.noTasksTV);
            // Step 2 waits for the list to hide, then checks the empty text and its layout.
            if (expected[s] == null) {
                waitFor(() -> tasks.getVisibility() == View.GONE);
                assertEquals(app.getString(R.string.noo_tasks), empty.getText().toString());
                assertEquals(View.VISIBLE, main.findViewById(R.id.noTasksLL).getVisibility());
            } else {
                waitFor(() -> tasks.getAdapter() != null && tasks.getVisibility() == View.VISIBLE);
                // the ad is one row, the YouTube list a row for each order
                assertEquals(s == 0 ? 1 : 2, tasks.getAdapter().getItemCount());
                assertEquals(expected[s], rowTitle(tasks, 0));
            }
            if (s == 0) {
                rowView(tasks, 0).findViewById(R.id.itemTaskLL).performClick();
                // The tap is judged by a play message in the ad library's log, under the tag it
                // uses.
                assertTrue(ShadowLog.getLogsForTag("Vungle").stream().anyMatch(l -> l.msg.contains("play")));
            }
        }
    }

    @Test
    public void aFailedLoadStopsTheSpinnerAndShowsTheEmptyText() {
        startBackend(null);
        signIn("g-offline", "");
        // Stopping the server after sign-in makes the screen's load fail.
        stopBackend();
        MainActivity main = launch(MainActivity.class, null).get();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refreshSRL);
        // Waits until the failure has stopped the refresh spinner.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noTasksLL).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tasksRV).getVisibility());
    }

    @Test
    public void tabsSwitchWithTheirTitlesAndTheChosenTabSurvivesRecreation() {
        startBackend(null);
        signIn("g-tabs", "");
        ActivityController<MainActivity> controller = launch(MainActivity.class, null);
        BottomNavigationView nav = controller.get().findViewById(R.id.bottom_navigation);
        TextView title = controller.get().findViewById(R.id.toolbarTextTV);
        assertEquals(app.getString(R.string.new_tasks), title.getText().toString());

        // Each tab sets its own toolbar title and swaps the fragment in the container.
        nav.setSelectedItemId(R.id.notifications);
        assertEquals(app.getString(R.string.active_tasks), title.getText().toString());
        assertTrue(shown(controller.get()) instanceof ActiveTasksFragment);
        nav.setSelectedItemId(R.id.dashboard);
        assertEquals(app.getString(R.string.finished_tasks), title.getText().toString());
        assertTrue(shown(controller.get()) instanceof FinishedTasksFragment);

        // recreate builds a new activity from saved state, so the dashboard tab must come back
        // chosen.
        controller.recreate();
        // Views from before recreation belong to the old activity, so the navigation view is
        // looked up again.
        nav = controller.get().findViewById(R.id.bottom_navigation);
        assertEquals(R.id.dashboard, nav.getSelectedItemId());
        assertTrue(shown(controller.get()) instanceof FinishedTasksFragment);
        // Switching after recreation must still swap fragments.
        nav.setSelectedItemId(R.id.notifications);
        assertTrue(shown(controller.get()) instanceof ActiveTasksFragment);
    }

    @Test
    public void copyShareAndRulesRows() {
        startBackend(null);
        String myId = signIn("g-rows", "");
        MainActivity main = launch(MainActivity.class, null).get();
        // Waits until the promo has been saved before copying or sharing it.
        waitFor(() -> myId.equals(AppPreferences.INSTANCE.getMyReferalId(app)));

        main.findViewById(R.id.copyLL).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is g-rows, the signed-in worker's id.
        assertEquals("g-rows", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.shareBTN2).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share is wrapped in a chooser; the real intent sits in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.register_with_promo) + " " + myId));

        main.findViewById(R.id.rulesLL).performClick();
        Intent rules = shadowOf(main).getNextStartedActivity();
        assertEquals(RulesActivity.class.getName(), rules.getComponent().getClassName());
        RulesActivity rulesScreen = launch(RulesActivity.class, rules).get();
        rulesScreen.findViewById(R.id.rulesBTN).performClick();
        // The rules button opens its page through a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(rulesScreen).getNextStartedActivity().getAction());
    }

    @Test
    public void theRateDialogShowsOnceWhenItsThreeConditionsHold() {
        startBackend(null);
        signIn("g-rate", "");
        // Marks one condition true up front, so the watched flag decides between the two launches.
        AppPreferences.INSTANCE.setCheckedToGoogle(app, true);
        MainActivity first = launch(MainActivity.class, null).get();
        // The first launch may show no dialog at all, so null counts as not shown.
        assertFalse("not before an order was watched", ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());

        // With an order now watched, the second launch shows the dialog.
        AppPreferences.INSTANCE.setWatchedApp(app);
        MainActivity main = launch(MainActivity.class, null).get();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.likeBTN);
        // Tapping like opens this app's store page, shows a thank-you toast and clears the
        // first-launch flag.
        dialog.performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=" + Define.INSTANCE.getBUNDLE(), store.getDataString());
        assertEquals(app.getString(R.string.check_to_google_play_ok_thanks), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.INSTANCE.isFirstLaunch(app));
    }

    private static Fragment shown(MainActivity main) {
        // The fragment now placed in the container, so the tab tests see what is on screen.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String rowTitle(RecyclerView list, int position) {
        // Title text of the row laid out at that position.
        return ((TextView) rowView(list, position).findViewById(R.id.titleTV)).getText().toString();
    }
}
