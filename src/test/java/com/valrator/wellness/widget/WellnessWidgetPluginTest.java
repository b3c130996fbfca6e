/*
 * Exercises each WellnessWidget plugin method that the web layer calls, through the bridge of a
 * freshly started MainActivity, and checks the result on placed widgets or in the returned call.
 * It covers the cached push token, own and friend payloads for tasks and routines, and the friend
 * list on the configure screens. It also covers the per-widget configs read back, and how
 * malformed payloads and entries are shown.
 */
package com.valrator.wellness.widget;

import static com.valrator.wellness.WidgetTestSupport.assertShows;
import static com.valrator.wellness.WidgetTestSupport.call;
import static com.valrator.wellness.WidgetTestSupport.friendButtons;
import static com.valrator.wellness.WidgetTestSupport.openConfigure;
import static com.valrator.wellness.WidgetTestSupport.place;
import static com.valrator.wellness.WidgetTestSupport.prefs;
import static com.valrator.wellness.WidgetTestSupport.tap;
import static com.valrator.wellness.WidgetTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.valrator.wellness.R;
import com.valrator.wellness.WidgetTestSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web layer's calls to the WellnessWidget plugin, through MainActivity's bridge, seen on placed widgets. */
@RunWith(RobolectricTestRunner.class)
public class WellnessWidgetPluginTest {
    /**
     * Two friends, the second with no username, so its button shows only the display name and its
     * saved username is empty.
     */
    private static final String FRIENDS = "[{\"id\": \"f1\", \"displayName\": \"Sam\", \"username\": \"sam\"}, {\"id\": \"f2\", \"displayName\": \"Alex\"}]";
    private Bridge bridge;

    @Before
    public void startApp() {
        // Each test gets a fresh activity and bridge.
        bridge = WidgetTestSupport.startApp();
    }

    @Test
    public void pushTokenIsResolvedAndCachedAndARotatedTokenReplacesIt() {
        // getFcmToken resolves a token and also caches it under fcm_token.
        PluginCall call = call(bridge, "getFcmToken");
        String token = call.getResult().optString("token");
        assertFalse(token.isEmpty());
        assertEquals(token, prefs().getString("fcm_token", null));

        // onNewToken overwrites the cached value with the rotated token.
        Robolectric.setupService(ValraTorWidgetMessagingService.class).onNewToken("rotated-token");
        assertEquals("rotated-token", prefs().getString("fcm_token", null));
    }

    @Test
    public void updateShowsCountsAndFirstThreeTasks() throws Exception {
        int widget = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        // Four tasks are sent but only three are listed; the counts come from the counts object,
        // not from counting the tasks.
        call(bridge, "update", "payload", "{\"counts\": {\"running\": 2, \"pending\": 1, \"completed\": 4}, \"tasks\": ["
                + "{\"title\": \"Walk\", \"status\": \"running\"}, {\"title\": \"Read\"},"
                + "{\"title\": \"Yoga\", \"status\": \"completed\"}, {\"title\": \"Swim\", \"status\": \"no_needed\"}]}");
        assertShows("2 running • 1 pending • 4 completed", widget, R.id.widget_summary);
        // running shows 🟡, a missing status ⚪ and completed 🟢, while the fourth task, Swim, falls
        // past the limit of three.
        assertShows("🟡 Walk\n⚪ Read\n🟢 Yoga", widget, R.id.widget_tasks);
    }

    @Test
    public void friendTasksShowUntilClearedAndABlankFriendIdIsRejected() throws Exception {
        int widget = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        call(bridge, "setFriends", "friends", FRIENDS);
        // Friend-only mode with Sam saved, so the own section is hidden.
        tap(openConfigure(ValraTorTasksWidgetConfigureActivity.class, widget), "Friend only", "Sam\n@sam", "OK");

        // The update reaches the widgets whose saved friendId is f1.
        call(bridge, "updateFriend", "friendId", "f1", "payload", "{\"tasks\": [{\"title\": \"Run\", \"status\": \"completed\"}]}");
        // Friend-only mode names the friend alone in the subtitle.
        assertShows("Sam's shared tasks", widget, R.id.widget_subtitle);
        assertShows("🟢 Run", widget, R.id.widget_friend_tasks);
        assertEquals(View.GONE, view(widget, R.id.widget_own_section).getVisibility());

        call(bridge, "clearFriend", "friendId", "f1");
        // Clearing drops the friend's stored tasks, so the empty-state text returns.
        assertShows("No shared tasks for today", widget, R.id.widget_friend_tasks);

        // A friendId that is only whitespace counts as blank and fails the update, while clearing
        // a blank id resolves without an error.
        assertEquals("friendId is required", call(bridge, "updateFriend", "friendId", " ", "payload", "{}").getErrorMessage());
        assertNull(call(bridge, "clearFriend", "friendId", "").getErrorMessage());
    }

    @Test
    public void updateRoutineShowsCountsRoutinesInputsAndNotes() throws Exception {
        int widget = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        // Three routines, one with each status, which between them carry a number input, a multi
        // input and a remark.
        call(bridge, "updateRoutine", "payload", "{\"counts\": {\"yes\": 1, \"no\": 1, \"pending\": 1}, \"routines\": ["
                + "{\"title\": \"Weigh in\", \"status\": \"yes\", \"inputType\": \"number\", \"value\": 71.5, \"unit\": \"kg\", \"hasLog\": true},"
                + "{\"title\": \"Pressure\", \"status\": \"no\", \"inputType\": \"multi\", \"hasLog\": true,"
                + " \"inputFields\": [{\"key\": \"sys\", \"label\": \"Systolic\", \"unit\": \"mmHg\"}, {\"key\": \"dia\", \"label\": \"Diastolic\"}],"
                + " \"values\": {\"sys\": 120, \"dia\": 80}},"
                + "{\"title\": \"Sleep\", \"remark\": \"Lights out by 23:00\"}]}");
        assertShows("✓ 1   ✕ 1   ○ 1", widget, R.id.routine_widget_own_summary);
        // A number input prints its value and unit, with (logged) taken from hasLog. A multi input
        // prints one Label: value unit line per field and omits a missing unit. A remark becomes a
        // Note line, and a blank line separates routines.
        assertShows("✓ Weigh in\n  Input: 71.5 kg (logged)\n\n✕ Pressure\n  Systolic: 120 mmHg\n  Diastolic: 80\n\n○ Sleep\n  Note: Lights out by 23:00",
                widget, R.id.routine_widget_own_routines);
    }

    @Test
    public void friendRoutinesShowUntilClearedAndABlankFriendIdIsRejected() throws Exception {
        int widget = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        call(bridge, "setFriends", "friends", FRIENDS);
        // Me + Friend keeps both sections, so the subtitle names both sides.
        tap(openConfigure(ValraTorRoutineWidgetConfigureActivity.class, widget), "Me + Friend", "Sam\n@sam", "OK");

        call(bridge, "updateRoutineFriend", "friendId", "f1", "payload", "{\"routines\": [{\"title\": \"Meditate\", \"status\": \"yes\"}]}");
        assertShows("Your routines + Sam", widget, R.id.routine_widget_subtitle);
        assertShows("✓ Meditate", widget, R.id.routine_widget_friend_routines);

        call(bridge, "clearRoutineFriend", "friendId", "f1");
        // The empty text of the routine friend list differs from the one for tasks.
        assertShows("No routines scheduled today", widget, R.id.routine_widget_friend_routines);

        // The same rule as for tasks: an empty id fails the update, and a blank one clears without
        // error.
        assertEquals("friendId is required", call(bridge, "updateRoutineFriend", "friendId", "", "payload", "{}").getErrorMessage());
        assertNull(call(bridge, "clearRoutineFriend", "friendId", " ").getErrorMessage());
    }

    @Test
    public void setFriendsListsOneButtonPerFriendOnBothConfigureScreens() {
        call(bridge, "setFriends", "friends", FRIENDS);
        // Widget ids 7 and 8 are never placed; the screens list the friends all the same.
        assertEquals(Arrays.asList("Sam\n@sam", "Alex"), friendButtons(openConfigure(ValraTorTasksWidgetConfigureActivity.class, 7)));
        assertEquals(Arrays.asList("Sam\n@sam", "Alex"), friendButtons(openConfigure(ValraTorRoutineWidgetConfigureActivity.class, 8)));
    }

    @Test
    public void widgetConfigsListEachPlacedWidgetsSavedChoice() {
        call(bridge, "setFriends", "friends", FRIENDS);
        int mine = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        int shared = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        int routine = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        // Tapping only OK keeps the default mode, me_only, with empty friend fields.
        tap(openConfigure(ValraTorTasksWidgetConfigureActivity.class, mine), "OK");
        tap(openConfigure(ValraTorTasksWidgetConfigureActivity.class, shared), "Me + Friend", "Sam\n@sam", "OK");
        tap(openConfigure(ValraTorRoutineWidgetConfigureActivity.class, routine), "Friend only", "Alex", "OK");

        // Each kind reports only its own widgets and fills missing friend details with empty
        // strings; the showOwn and showFriend flags kept in prefs are not returned.
        assertEquals("{\"configs\":[{\"appWidgetId\":" + mine + ",\"friendId\":\"\",\"displayName\":\"\",\"username\":\"\",\"mode\":\"me_only\"},"
                + "{\"appWidgetId\":" + shared + ",\"friendId\":\"f1\",\"displayName\":\"Sam\",\"username\":\"sam\",\"mode\":\"both\"}]}",
                call(bridge, "getWidgetConfigs").getResult().toString());
        assertEquals("{\"configs\":[{\"appWidgetId\":" + routine + ",\"friendId\":\"f2\",\"displayName\":\"Alex\",\"username\":\"\",\"mode\":\"friend_only\"}]}",
                call(bridge, "getRoutineWidgetConfigs").getResult().toString());
    }

    @Test
    public void tasksWidgetFallsBackOnUnreadablePayloadsAndEntries() throws Exception {
        int widget = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        // A payload that cannot be parsed shows the sync prompt instead of counts.
        call(bridge, "update", "payload", "not json");
        assertShows("Open ValraTor to sync", widget, R.id.widget_summary);
        assertShows("No synced data yet", widget, R.id.widget_tasks);

        // Only noNeeded is given, so the other counts default to 0 and the no-needed part is
        // added; task entries that are not objects are skipped, which leaves none.
        call(bridge, "update", "payload", "{\"counts\": {\"noNeeded\": 3}, \"tasks\": [1, \"Walk\"]}");
        assertShows("0 running • 0 pending • 0 completed • 3 no needed", widget, R.id.widget_summary);
        assertShows("No your tasks for today", widget, R.id.widget_tasks);
    }

    @Test
    public void routineWidgetShowsMissingInputsAndAtMostFiveRoutines() throws Exception {
        int widget = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        // A routine payload that cannot be parsed shows the retry message in both lines.
        call(bridge, "updateRoutine", "payload", "not json");
        assertShows("Unable to load", widget, R.id.routine_widget_own_summary);
        assertShows("Tap refresh to try again", widget, R.id.routine_widget_own_routines);

        // Six entries are sent, but at most five are shown, so Sixth is dropped.
        call(bridge, "updateRoutine", "payload", "{\"routines\": ["
                + "{\"title\": \"Steps\", \"status\": \"skipped\", \"inputType\": \"number\", \"value\": null, \"hasLog\": true},"
                + "{\"title\": \"Water\", \"inputType\": \"multi\"},"
                + "{\"title\": \"Pushups\", \"status\": \"yes\", \"inputType\": \"number\", \"value\": 3.0, \"hasLog\": true},"
                + "{}, {}, {\"title\": \"Sixth\"}]}");
        // skipped shows ✕, a null value reads not entered, and a multi input with no fields reads
        // not logged. 3.0 prints as 3, and an empty entry falls back to the title Routine with the
        // mark ○.
        assertShows("✕ Steps\n  Input: not entered\n\n○ Water\n  Input: not logged\n\n✓ Pushups\n  Input: 3 (logged)\n\n○ Routine\n\n○ Routine",
                widget, R.id.routine_widget_own_routines);
    }
}
