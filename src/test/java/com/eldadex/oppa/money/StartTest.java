/*
 * Tests app start. MainActivity launched with nobody signed in finishes and opens LoginActivity.
 * UILApplication's onCreate schedules exactly one periodic EveryDayCheckJob even when run twice.
 * sendEvent sends a hit through the analytics tracker, read back from the log tag "GAv4".
 */
package com.eldadex.oppa.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.eldadex.oppa.money.service.EveryDayCheckJob;
import com.eldadex.oppa.money.ui.activity.LoginActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.example.bottomnavigation.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

public class StartTest extends AppTestBase {

    @Test
    public void withNoTokenTheLauncherOpensSignIn() {
        MainActivity main = launch(MainActivity.class, null).get();
        // With no token the main screen finishes at once and hands over to sign-in.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = launch(LoginActivity.class, next).get();
        assertEquals(app.getString(R.string.do_you_have_promo),
                ((TextView) login.findViewById(R.id.promoTV)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.signBTN).getVisibility());
    }

    @Test
    public void appStartSchedulesTheDailyJob() {
        ((UILApplication) app).onCreate(); // a second start keeps the one job
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(EveryDayCheckJob.Companion.getTAG());
        // Still a single request after the extra onCreate above.
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        // The job only runs with a network connection.
        assertEquals(JobRequest.NetworkType.CONNECTED, request.requiredNetworkType());
    }

    @Test
    public void sendEventSendsTheGivenFieldsThroughTheTracker() {
        ((UILApplication) app).sendEvent("task", "done", null, 5L);
        // The first log line starting with "send" is taken as the hit; get() fails the test if
        // none was logged.
        String hit = ShadowLog.getLogsForTag("GAv4").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("send")).findFirst().get();
        // ec, ea and ev are the Measurement Protocol fields for category, action and value; the
        // null label leaves out el.
        assertTrue(hit, hit.contains("&ec=task") && hit.contains("&ea=done") && hit.contains("&ev=5"));
        assertTrue(hit, !hit.contains("&el"));
    }
}
