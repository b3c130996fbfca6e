/*
 * Drives both kinds of widget through the same configure-screen scenario and checks what a
 * launcher would observe: the activity's result, the JSON saved for each widget id and the
 * widget's visible sections. A second test taps each widget's root and expects MainActivity to
 * launch. It then sends the deletion broadcast for one of two widgets and checks that only that
 * widget's entry leaves the saved configs map.
 */
package com.valrator.wellness.widget;

import static com.valrator.wellness.WidgetTestSupport.assertShows;
import static com.valrator.wellness.WidgetTestSupport.call;
import static com.valrator.wellness.WidgetTestSupport.openConfigure;
import static com.valrator.wellness.WidgetTestSupport.place;
import static com.valrator.wellness.WidgetTestSupport.prefs;
import static com.valrator.wellness.WidgetTestSupport.tap;
import static com.valrator.wellness.WidgetTestSupport.textViews;
import static com.valrator.wellness.WidgetTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valrator.wellness.MainActivity;
import com.valrator.wellness.R;
import com.valrator.wellness.WidgetTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Configure screens, widget taps and widget removal, as a launcher uses them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureScreensTest {
    @Test
    public void tasksConfigureScreenSavesModeAndFriend() throws Exception {
        // For the tasks widget, configs live under widget_configs, and the subtitle joins the own
        // label with the friend's display name.
        checkConfigureScreen(ValraTorTasksWidgetConfigureActivity.class, ValraTorTasksWidget.class, R.layout.valrator_tasks_widget,
                "widget_configs", R.id.widget_subtitle, "Your tasks + Sam", R.id.widget_own_section, R.id.widget_friend_section);
    }

    @Test
    public void routineConfigureScreenSavesModeAndFriend() throws Exception {
        // The same scenario for the routine widget, whose configs key and view ids carry the
        // routine_ prefix.
        checkConfigureScreen(ValraTorRoutineWidgetConfigureActivity.class, ValraTorRoutineWidget.class, R.layout.valrator_routines_widget,
                "routine_widget_configs", R.id.routine_widget_subtitle, "Your routines + Sam",
                R.id.routine_widget_own_section, R.id.routine_widget_friend_section);
    }

    private static void checkConfigureScreen(Class<? extends Activity> screen, Class<? extends AppWidgetProvider> provider, int layout,
                                             String configsKey, int subtitleId, String subtitle, int ownId, int friendId) throws Exception {
        // One friend is saved first, so the configure screen lists a Sam\n@sam button to pick.
        call(WidgetTestSupport.startApp(), "setFriends", "friends", "[{\"id\": \"f1\", \"displayName\": \"Sam\", \"username\": \"sam\"}]");
        int widget = place(provider, layout);

        Activity activity = openConfigure(screen, widget);
        // Choosing the combined mode without picking a friend must not save anything: the screen
        // shows a prompt and stays open.
        tap(activity, "Me + Friend", "OK");
        assertTrue(shows(activity, "Please select a friend first."));
        assertFalse(activity.isFinishing());

        // Picking the friend and confirming finishes the screen with RESULT_OK and the widget id,
        // which the launcher needs before it adds the widget.
        tap(activity, "Sam\n@sam", "OK");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widget, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The saved configs form one JSON object keyed by the widget id as text, so this widget's
        // entry is looked up with String.valueOf.
        JSONObject config = new JSONObject(prefs().getString(configsKey, "{}")).getJSONObject(String.valueOf(widget));
        assertEquals("{\"friendId\":\"f1\",\"displayName\":\"Sam\",\"username\":\"sam\",\"mode\":\"both\",\"showOwn\":true,\"showFriend\":true}",
                config.toString());
        // Saving also redraws the widget, so the subtitle and both sections show without any
        // further update.
        assertShows(subtitle, widget, subtitleId);
        assertEquals(View.VISIBLE, view(widget, ownId).getVisibility());
        assertEquals(View.VISIBLE, view(widget, friendId).getVisibility());

        // Reopening reads the saved entry back, preselecting the mode and naming the chosen
        // friend.
        Activity reopened = openConfigure(screen, widget);
        assertEquals("Me + Friend", checkedMode(reopened));
        assertTrue(shows(reopened, "Selected: Sam (@sam)"));

        // Without the widget id extra, the screen cancels and finishes at once.
        Activity noWidget = Robolectric.buildActivity(screen).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }

    private static boolean shows(Activity activity, String text) {
        // Matches the exact text, and only among visible views.
        for (TextView view : textViews(activity)) if (text.contentEquals(view.getText())) return true;
        return false;
    }

    private static String checkedMode(Activity activity) {
        for (TextView view : textViews(activity)) {
            // Returns the label of the first checked radio button, or null when none is checked.
            if (view instanceof RadioButton && ((RadioButton) view).isChecked()) return view.getText().toString();
        }
        return null;
    }

    @Test
    public void tapOpensTheAppAndRemovalDropsOnlyThatWidgetsConfig() throws Exception {
        // Each row holds the provider, the layout, the id of the clickable root view and the prefs
        // key for that kind's configs.
        Object[][] kinds = {
                {ValraTorTasksWidget.class, R.layout.valrator_tasks_widget, R.id.widget_root, "widget_configs"},
                {ValraTorRoutineWidget.class, R.layout.valrator_routines_widget, R.id.routine_widget_root, "routine_widget_configs"}};
        for (Object[] kind : kinds) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) kind[0];
            // Two widgets of the same kind, so that deleting one can be checked against the other.
            int kept = place(provider, (int) kind[1]);
            int removed = place(provider, (int) kind[1]);

            // Clicking the root fires the widget's launch intent, which Robolectric records
            // instead of starting the activity.
            view(kept, (int) kind[2]).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

            // Seeds a config for both ids; commit writes synchronously, so the receiver sees it.
            prefs().edit().putString((String) kind[3], "{\"" + kept + "\": {\"mode\": \"me_only\"}, \"" + removed + "\": {\"mode\": \"me_only\"}}").commit();
            // The explicit component delivers the deletion only to this kind's provider, as the
            // system does.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
            // Runs the broadcast queued on the main looper before the prefs are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Only the removed id's entry is gone, the kept one is untouched, and the JSON is
            // written back without spaces.
            assertEquals("{\"" + kept + "\":{\"mode\":\"me_only\"}}", prefs().getString((String) kind[3], null));
        }
    }
}
