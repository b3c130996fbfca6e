/*
 * Helpers shared by the Robolectric tests. They start MainActivity to get its bridge and send
 * plugin calls through it. They place widgets with Robolectric's AppWidgetManager shadow, then
 * read or tap what the widgets and configure screens show. All the state they touch belongs to the
 * test application: the widget SharedPreferences file and the shadow manager, both fresh for each
 * test. Text is read by walking only the visible views, so hidden sections never count.
 */
package com.valrator.wellness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as its users do: the web layer's bridge calls, a launcher's widgets, taps. */
public final class WidgetTestSupport {
    private WidgetTestSupport() {
    }

    public static Bridge startApp() {
        // setup() drives create, start and resume, so BridgeActivity.onCreate has already built
        // the bridge that getBridge returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** A web-layer call to the WellnessWidget plugin with string arguments given as key, value. */
    public static PluginCall call(Bridge bridge, String method, String... keyValues) {
        JSObject data = new JSObject();
        // Arguments pair up as key then value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key. Every value goes in as a string, so JSON arrays and objects reach the
        // plugin as text.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // The name must equal the plugin's @CapacitorPlugin name, and the returned call is already
        // resolved or rejected because the bridge invokes the method directly.
        return bridge.call("WellnessWidget", method, data);
    }

    public static SharedPreferences prefs() {
        // The tests seed and check the app's widget state through this file, so its name has to
        // match the one the app uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("valrator_wellness_widget", Context.MODE_PRIVATE);
    }

    public static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Returns the new widget id, which is the number later passed to view, describe and the
        // configure screens.
        return shadowOf(widgets()).createWidget(provider, layout);
    }

    public static View view(int widgetId, int viewId) {
        // Looks the view up in the layout the shadow last applied for that widget.
        return shadowOf(widgets()).getViewFor(widgetId).findViewById(viewId);
    }

    /** Waits, as a user watching the widget would, until the view shows the text (15 s at most). */
    public static void assertShows(String expected, int widgetId, int viewId) throws InterruptedException {
        // Polls instead of asserting once because widget updates may finish on other threads; each
        // round first runs the work queued on the main looper, then checks again after 20 ms.
        long end = System.currentTimeMillis() + 15000;
        String shown;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // The view must be a TextView, or the cast throws.
            shown = ((TextView) view(widgetId, viewId)).getText().toString();
            if (expected.equals(shown)) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Reached only on timeout, so the failure message compares the last text seen with the
        // expected one.
        assertEquals(expected, shown);
    }

    /** Opens a configure screen for the widget as a launcher does. */
    public static <T extends Activity> T openConfigure(Class<T> screen, int widgetId) {
        // Launchers pass the widget id in this extra; the tests leave it out to open a screen that
        // has no widget.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps each control that shows the given text, in order. */
    public static void tap(Activity activity, String... texts) {
        for (String text : texts) {
            for (TextView view : textViews(activity)) {
                // Every visible view whose whole text matches is clicked, so two controls with the
                // same label would both fire; the match includes newlines, as in Sam\n@sam.
                if (text.equals(view.getText().toString())) view.performClick();
            }
        }
    }

    public static List<String> friendButtons(Activity activity) {
        List<String> labels = new ArrayList<>();
        for (TextView view : textViews(activity)) {
            // getClass() == Button.class skips subclasses such as RadioButton, so the mode choices
            // are left out; the OK button is dropped by its text.
            if (view.getClass() == Button.class && !"OK".contentEquals(view.getText())) labels.add(view.getText().toString());
        }
        return labels;
    }

    /** Every text the widget shows, a line each. */
    public static String describe(int widgetId) {
        StringBuilder out = new StringBuilder();
        // Walks the widget's inflated view tree, where a section set to GONE or INVISIBLE adds
        // nothing.
        for (TextView view : textViews(shadowOf(widgets()).getViewFor(widgetId), new ArrayList<>())) {
            out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    public static List<TextView> textViews(Activity activity) {
        return textViews(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The visible ones, in layout order. */
    private static List<TextView> textViews(View view, List<TextView> found) {
        // A hidden parent ends the walk for its whole subtree, even if its children are marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Each parent is added before its children, and children in index order, which gives
            // the top-to-bottom order of a vertical layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
