/*
 * Runs the sync server in a separate JVM for the whole class, seeded so that its first user
 * carries this install's push token, then taps each widget's Refresh button and checks what
 * arrives. A refresh sent with a token the server does not list leaves the cached payload on
 * screen. Once getFcmToken has cached the real token, both the own and the friend lists come from
 * the server.
 */
package com.valrator.wellness.widget;

import static com.valrator.wellness.WidgetTestSupport.assertShows;
import static com.valrator.wellness.WidgetTestSupport.call;
import static com.valrator.wellness.WidgetTestSupport.place;
import static com.valrator.wellness.WidgetTestSupport.prefs;
import static com.valrator.wellness.WidgetTestSupport.view;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.valrator.wellness.R;
import com.valrator.wellness.WidgetTestSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The widgets' Refresh buttons against the widget sync stand-in, run as its own program, whose
 * example users' first user (alice, friend of bob) takes this install's push token. The build's
 * hosts file and trust store point widget-sync.example at it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    /**
     * One child process shared by both tests, started before the first test and destroyed after
     * the last.
     */
    private static Process server;

    @BeforeClass
    public static void startSyncServer() throws Exception {
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        JSONArray users = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/widgetsync/users.json")), StandardCharsets.UTF_8));
        // The one-element array lets the success listener pass the token out of the lambda, which
        // may only capture effectively final locals.
        String[] installToken = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> installToken[0] = token);
        // Index 0 is the first user, who now holds this install's token.
        users.getJSONObject(0).put("token", installToken[0]);
        // The edited list goes to a temp file, so the users file on disk is left as it is.
        Path data = Files.createTempFile("widget-sync-users", ".json");
        Files.write(data, users.toString().getBytes(StandardCharsets.UTF_8));
        // Uses the same java binary and classpath as the tests, and passes the data file, the
        // keystore path and its password, the last two taken from system properties.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "widgetsync.WidgetSyncServer",
                data.toString(), System.getProperty("widget.sync.keystore"), System.getProperty("widget.sync.password"))
                .redirectErrorStream(true).start();
        // Ready once it says that it listens.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopSyncServer() {
        // destroy ends the child, so the server does not outlive the test JVM.
        server.destroy();
    }

    @Test
    public void tasksRefreshShowsTheServersTasksAndAFailureKeepsTheCache() throws Exception {
        int widget = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        // Seeds a friend config, a cached payload and a token the server does not list.
        prefs().edit().putString("widget_configs", "{\"" + widget + "\": {\"friendId\": \"bob\", \"displayName\": \"Bob\", \"mode\": \"both\"}}")
                .putString("payload", "{\"tasks\": [{\"title\": \"Cached task\"}]}")
                .putString("fcm_token", "unknown-token").commit();
        // This refresh fails, so the widget keeps showing the cached task.
        view(widget, R.id.widget_refresh).performClick();
        assertShows("⚪ Cached task", widget, R.id.widget_tasks);

        // getFcmToken replaces unknown-token with this install's token, the one seeded on alice.
        call(WidgetTestSupport.startApp(), "getFcmToken");
        view(widget, R.id.widget_refresh).performClick();
        // The counts, the three own tasks and Bob's task now all come from the server's data.
        assertShows("1 running • 1 pending • 1 completed • 1 no needed", widget, R.id.widget_summary);
        assertShows("🟢 Morning walk\n🟡 Drink water\n⚪ Stretch", widget, R.id.widget_tasks);
        assertShows("🟡 Read a chapter", widget, R.id.widget_friend_tasks);
    }

    @Test
    public void routineRefreshWithNoCachedTokenTakesOneAndShowsTheServersRoutines() throws Exception {
        int widget = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        // No fcm_token is written, so the refresh first has to obtain one.
        prefs().edit().putString("routine_widget_configs", "{\"" + widget + "\": {\"friendId\": \"bob\", \"displayName\": \"Bob\", \"mode\": \"both\"}}").commit();
        view(widget, R.id.routine_widget_refresh).performClick();
        // Runs the click's broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast is held until the routines that the fresh token brings are stored.
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ValraTorRoutineWidget.ACTION_REFRESH)).get(0);
        shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(15, TimeUnit.SECONDS);
        // The fetched routines were stored under routine_payload.
        assertNotNull(prefs().getString("routine_payload", null));
        // The counts are one yes, no no and one pending.
        assertShows("✓ 1   ✕ 0   ○ 1", widget, R.id.routine_widget_own_summary);
        assertShows("✓ Weigh in\n  Input: 71.5 kg (logged)\n\n○ Sleep\n  Note: Lights out by 23:00", widget, R.id.routine_widget_own_routines);
        assertShows("✕ Meditate", widget, R.id.routine_widget_friend_routines);
    }
}
