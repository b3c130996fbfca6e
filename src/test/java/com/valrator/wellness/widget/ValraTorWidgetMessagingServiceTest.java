/*
 * Feeds data messages straight to the messaging service, as Firebase would on a push, and checks
 * that task and routine updates land in the right widget lists. Messages with no owner, a blank
 * payload or an unknown type must leave every stored preference exactly as it was.
 */
package com.valrator.wellness.widget;

import static com.valrator.wellness.WidgetTestSupport.assertShows;
import static com.valrator.wellness.WidgetTestSupport.place;
import static com.valrator.wellness.WidgetTestSupport.prefs;
import static org.junit.Assert.assertEquals;

import com.google.firebase.messaging.RemoteMessage;
import com.valrator.wellness.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValraTorWidgetMessagingServiceTest {
    /**
     * Builds a data-only message; a null argument stores a null value, which is how the test
     * leaves a field out.
     */
    private static RemoteMessage message(String type, String ownerId, String target, String payload) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("ownerId", ownerId);
        data.put("target", target);
        data.put("payload", payload);
        return new RemoteMessage(data);
    }

    @Test
    public void pushedUpdatesReachTheWidgetsAndOthersAreIgnored() throws Exception {
        int tasks = place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        int routines = place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget);
        // Only the tasks widget follows friend f1, so the friend update has exactly one widget to
        // land on.
        prefs().edit().putString("widget_configs", "{\"" + tasks + "\": {\"friendId\": \"f1\", \"displayName\": \"Sam\", \"mode\": \"both\"}}").commit();
        // setupService creates the service and runs its onCreate.
        ValraTorWidgetMessagingService service = Robolectric.setupService(ValraTorWidgetMessagingService.class);

        service.onMessageReceived(message("valrator_widget_task_update", "me", "own", "{\"tasks\": [{\"title\": \"Walk\"}]}"));
        // This message has no target but its owner matches a configured friend, so it shows in
        // that widget's friend list.
        service.onMessageReceived(message("valrator_widget_task_update", "f1", null, "{\"tasks\": [{\"title\": \"Run\", \"status\": \"running\"}]}"));
        service.onMessageReceived(message("valrator_widget_routine_update", "me", "own", "{\"routines\": [{\"title\": \"Sleep\", \"status\": \"yes\"}]}"));
        // The status picks the mark: a missing status gives ⚪, running gives 🟡, and yes on a
        // routine gives ✓.
        assertShows("⚪ Walk", tasks, R.id.widget_tasks);
        assertShows("🟡 Run", tasks, R.id.widget_friend_tasks);
        assertShows("✓ Sleep", routines, R.id.routine_widget_own_routines);

        // A snapshot of every stored value, compared again after the ignored messages.
        Map<String, ?> stored = prefs().getAll();
        // A null owner, a blank payload and an unknown message type must each change nothing.
        service.onMessageReceived(message("valrator_widget_task_update", null, "own", "{}"));
        service.onMessageReceived(message("valrator_widget_task_update", "me", "own", " "));
        service.onMessageReceived(message("chat_message", "me", "own", "{}"));
        assertEquals(stored, prefs().getAll());
    }
}
