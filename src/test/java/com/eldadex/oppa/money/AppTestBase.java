/*
 * Before each test the application context is taken and Picasso's provider registered; after it,
 * any backend is stopped, so no server outlives a test. startBackend must come before any helper
 * that uses api, since api is built from the property it sets. The helpers call that API directly,
 * as another device would, and the waits idle the main looper because answers arrive on other
 * threads.
 */
package com.eldadex.oppa.money;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eldadex.oppa.money.api.UpmobApi;
import com.eldadex.oppa.money.preferences.AppPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.StringReader;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement on this machine, started per test
 * with its data file, changed as a test needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context app;
    protected UpmobApi api;
    private BackendServer backend;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        // Null-safe, so tests without a backend pass through; startBackend reuses it to replace an
        // earlier server.
        if (backend != null) backend.stop();
        backend = null;
    }

    /** Starts the backend with its data file, changed by tweak, and points the app at it. */
    protected void startBackend(Consumer<JsonObject> tweak) {
        stopBackend();
        // Parses the default data afresh on each call, so a tweak never reaches later starts.
        JsonObject data = new JsonParser().parse(BackendServer.defaultData()).getAsJsonObject();
        if (tweak != null) tweak.accept(data);
        backend = BackendServer.start(0, new StringReader(data.toString()));
        // Set before the API is created, so the new API sends its calls to this server.
        System.setProperty("upmob.api.url", backend.url());
        api = UpmobApi.Factory.create();
    }

    /** Idles the main looper until the condition holds: the answers come from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // A 20-second deadline keeps a condition that never holds from hanging the test.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so results already posted to the main thread are applied
            // first; a condition that is already true returns after one idle.
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("condition not met in time");
            sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need not declare InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    /** Registers a worker through the app's API and stores it as the signed-in one; gives its _id. */
    protected String signIn(String googleId, String promo) {
        // blockingFirst waits for the answer; the token stored below matches the one registered,
        // token- plus the Google id.
        api.registerEmployer("captcha", "token-" + googleId, "device-1", "android", promo,
                "Nick " + googleId, "", "false", googleId, "", 5).blockingFirst();
        AppPreferences.INSTANCE.setToken(app, "token-" + googleId);
        AppPreferences.INSTANCE.setMyId(app, googleId);
        AppPreferences.INSTANCE.setMyDeviceId(app, "device-1");
        // The Google id serves as the worker id in these calls; the value returned is the
        // employer's _id from the backend.
        return api.getMyInfoEmployer(googleId, "android", "", 5).blockingFirst().getEmployer().get_id();
    }

    protected double balance(String googleId) {
        // A balance text that is not a number throws NumberFormatException.
        return Double.parseDouble(api.getMyInfoEmployer(googleId, "android", "", 5).blockingFirst()
                .getEmployer().getCount_money_r());
    }

    /** Takes and opens an order on the backend for the worker, as a second device would. */
    protected void takeAndOpen(String googleId, String orderId) {
        // readyToPerfom comes before startPerfom; together they leave the order taken on the
        // backend.
        api.readyToPerfom("captcha", orderId, googleId, "device-1", "", 5).blockingFirst();
        api.startPerfom(orderId, googleId, "device-1", "", 5).blockingFirst();
    }

    /** The list's row at a position, the list laid out as on a 1080x1920 screen. */
    protected static View rowView(RecyclerView list, int position) {
        // Measuring and laying out makes the list bind its visible rows; a position below the
        // 1920-pixel height has no holder, and reading itemView then throws NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the activity to start another one and gives its intent. */
    protected static Intent waitForStarted(Activity activity) {
        // A one-slot array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept here rather than
        // asked for twice.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller;
    }
}
