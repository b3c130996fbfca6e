/*
 * A smoke test of a cold start: with nothing saved, the plugin reports no widget configs and both
 * kinds of widget render their empty-state text in layout order.
 */
package com.valrator.wellness;

import static com.valrator.wellness.WidgetTestSupport.call;
import static com.valrator.wellness.WidgetTestSupport.describe;
import static com.valrator.wellness.WidgetTestSupport.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.valrator.wellness.widget.ValraTorRoutineWidget;
import com.valrator.wellness.widget.ValraTorTasksWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the phone's stand-in: launches MainActivity, places one widget of each kind
 * as a launcher does, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndWidgetsShow() {
        Bridge bridge = WidgetTestSupport.startApp();
        // The configs array is empty because no configure screen has run in this test.
        assertEquals("{\"configs\":[]}", call(bridge, "getWidgetConfigs").getResult().toString());

        String tasks = describe(place(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget));
        String routines = describe(place(ValraTorRoutineWidget.class, R.layout.valrator_routines_widget));
        System.out.println("Tasks widget:\n" + tasks + "\nRoutine widget:\n" + routines);
        // describe lists the visible texts top-down, so these are the title, the subtitle, the
        // Refresh button's label and the counts line; startsWith leaves the rest unchecked.
        assertTrue(tasks, tasks.startsWith("ValraTor Wellness\nYour tasks\nRefresh\n0 running"));
        // The routine summary begins with the done count, here ✓ 0, since no routine has been
        // synced.
        assertTrue(routines, routines.startsWith("ValraTor Routines\nToday's routines\nRefresh\n✓ 0"));
    }
}
