/*
 * Drives the YouTube watching flow end to end under Robolectric. Each test seeds the backend with
 * no app orders and one-second YouTube orders, then signs in as g-viewer. The first test opens the
 * newest order from the main task list and lets the watch screen run to its end. The second hands
 * an order to the watch screen through TaskHeap and leaves before the count ends. Outcomes are
 * checked in three places: the latest toast, the worker's balance on the backend and the finished
 * tasks stored through DataBaseManager.
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eldadex.oppa.money.api.Order;
import com.eldadex.oppa.money.ui.activity.YoutubeTaskActivity;
import com.eldadex.oppa.money.utils.DataBaseManager;
import com.eldadex.oppa.money.utils.TaskHeap;
import com.example.bottomnavigation.ui.MainActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class YoutubeTest extends AppTestBase {

    /** No app orders left, no rewarded ad offered, YouTube orders of one second each. */
    private void startYoutubeOnlyBackend() {
        // The edit runs on the seed data before it is served. An empty orders array leaves only
        // YouTube orders in the task list, and seconds_count "1" on every YouTube order keeps the
        // watch countdown short enough to wait out in a test.
        startBackend(data -> {
            data.add("orders", new JsonArray());
            for (JsonElement order : data.getAsJsonArray("youtubeOrders")) {
                order.getAsJsonObject().addProperty("seconds_count", "1");
            }
        });
        signIn("g-viewer", "");
    }

    @Test
    public void withNoAppOrdersTheYoutubeOrderIsShownAndWatchingItPays() {
        startYoutubeOnlyBackend();
        MainActivity main = launch(MainActivity.class, null).get();
        RecyclerView tasks = main.findViewById(R.id.tasksRV);
        // Orders arrive asynchronously, so the test polls until the adapter is set and has laid
        // out at least one row before reading any of them.
        waitFor(() -> tasks.getAdapter() != null && tasks.getChildCount() > 0);
        // A row for each YouTube order, the newest first.
        assertEquals(2, tasks.getAdapter().getItemCount());
        assertEquals("Обзор Alpha Notes", ((TextView) rowView(tasks, 1).findViewById(R.id.titleTV)).getText().toString());
        View row = rowView(tasks, 0);
        assertEquals("Рецепт дня", ((TextView) row.findViewById(R.id.titleTV)).getText().toString());

        row.findViewById(R.id.itemTaskLL).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubeTaskActivity.class.getName(), next.getComponent().getClassName());
        YoutubeTaskActivity watch = launch(YoutubeTaskActivity.class, next).get();
        assertEquals("Рецепт дня", ((TextView) watch.findViewById(R.id.titleTV)).getText().toString());

        // The checks below rely on the watch screen having completed its whole run, which it marks
        // by finishing itself.
        waitFor(watch::isFinishing);
        assertEquals(app.getString(R.string.youtube_task_completed), ShadowToast.getTextOfLatestToast());
        // The balance of 2.0 equals the price of the single finished order checked below, so
        // exactly one watch was paid.
        assertEquals(2.0, balance("g-viewer"), 0.001);
        List<Order> finished = new DataBaseManager(app).finishedTasks();
        assertEquals(1, finished.size());
        assertEquals("yt-two", finished.get(0).get_id());
        assertEquals("2", finished.get(0).getPrice_one_install_employer());
    }

    @Test
    public void leavingBeforeTheEndEarnsAndStoresNothing() {
        startYoutubeOnlyBackend();
        // Takes the first YouTube order straight from the API and stores it in TaskHeap, so the
        // watch screen can be launched with no intent.
        TaskHeap.setYoutubeTask(api.getOrdersToPerfomYoutube("g-viewer", "device-1", "android", "", "", 5)
                .blockingFirst().getYoutubeOrders()[0]);
        ActivityController<YoutubeTaskActivity> watch = launch(YoutubeTaskActivity.class, null);
        TextView timer = watch.get().findViewById(R.id.timerTV);
        // Pausing, stopping and destroying the screen before the count ends is the early leave
        // under test.
        watch.pause().stop().destroy();

        // Past the moment the count would have ended (2 s for one second).
        long end = System.currentTimeMillis() + 3_000;
        // The main looper is idled repeatedly so that any timer tick or completion callback still
        // posted gets a chance to run; without idling, none of them would run and the checks below
        // would prove nothing.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        // Neither the backend balance nor the local database may record the order as done.
        assertEquals(0.0, balance("g-viewer"), 0.001);
        assertTrue(new DataBaseManager(app).finishedTasks().isEmpty());
        // no tick after the stop overwrites its message
        assertEquals("Задание было прервано, начните заново.", timer.getText().toString());
    }
}
