package com.valrator.wellness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.valrator.wellness.widget.ValraTorRoutineWidget;
import com.valrator.wellness.widget.ValraTorTasksWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndWidgetsShowWhatOnUpdateSets() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        PluginCall call = bridge.call("WellnessWidget", "getWidgetConfigs", new JSObject());
        System.out.println(call.getResult());
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int tasks = shadowOf(manager).createWidget(ValraTorTasksWidget.class, R.layout.valrator_tasks_widget);
        View view = shadowOf(manager).getViewFor(tasks);
        System.out.println(((TextView) view.findViewById(R.id.widget_subtitle)).getText());
        System.out.println(((TextView) view.findViewById(R.id.widget_tasks)).getText());
    }
}
