/*
 * Renders a home-screen widget showing the user's task summary and, optionally, one friend's
 * shared tasks, all from JSON payloads cached in shared preferences. updateWidget reads the
 * per-widget config keyed by widget id, decides which sections to show, fills them through
 * renderSection, and wires a tap-to-open intent and a refresh button. The refresh button sends
 * ACTION_REFRESH back to this provider. onReceive hands that to a single background thread, which
 * posts the stored token to a server, stores the returned own and per-friend payloads, then
 * re-renders that widget or every instance. onDeleted prunes configs for removed widgets, and
 * refreshAllWidgets lets other code redraw every instance after writing new payloads.
 */
package com.valrator.wellness.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.valrator.wellness.MainActivity;
import com.valrator.wellness.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValraTorTasksWidget extends AppWidgetProvider {
    /**
     * The user's own payload is stored under KEY_PAYLOAD. Each friend's payload is stored under
     * KEY_FRIEND_PAYLOAD_PREFIX plus the friend uid, for example "friend_payload:abc".
     * KEY_WIDGET_CONFIGS maps each widget id string to its config.
     */
    public static final String PREFS_NAME = "valrator_wellness_widget";
    public static final String KEY_PAYLOAD = "payload";
    public static final String KEY_FRIENDS = "friends";
    public static final String KEY_WIDGET_CONFIGS = "widget_configs";
    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String ACTION_REFRESH = "com.valrator.wellness.WIDGET_REFRESH";
    public static final String KEY_FRIEND_PAYLOAD_PREFIX = "friend_payload:";
    private static final String REFRESH_URL = "https://widget-sync.example/refreshWidget";
    /**
     * A single static thread runs refreshes one at a time in the order they arrive and keeps
     * network work off the main thread. It lasts as long as the process.
     */
    private static final ExecutorService REFRESH_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * The application context is used, and every placed instance of this provider is found through
     * its ComponentName and redrawn from cached data.
     */
    public static void refreshAllWidgets(Context context) {
        Context app = context.getApplicationContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        ComponentName component = new ComponentName(app, ValraTorTasksWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(component);

        for (int appWidgetId : appWidgetIds) {
            updateWidgetStatic(app, appWidgetManager, appWidgetId);
        }
    }

    /**
     * updateWidget is an instance method that reads no instance fields, so a freshly created
     * provider is enough to call it from static code.
     */
    private static void updateWidgetStatic(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        new ValraTorTasksWidget().updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_WIDGET_CONFIGS, "{}");
        try {
            JSONObject configs = new JSONObject(raw);
            // Each deleted id's entry is removed, and ids with no entry are skipped without error.
            // If the stored JSON cannot be parsed, the preferences are left unchanged.
            for (int appWidgetId : appWidgetIds) {
                configs.remove(String.valueOf(appWidgetId));
            }
            prefs.edit().putString(KEY_WIDGET_CONFIGS, configs.toString()).apply();
        } catch (Exception ignored) {
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and onDeleted.
        // Only the custom refresh action is handled here.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            Context app = context.getApplicationContext();
            // If the extra is missing, the id is INVALID, and refreshFromServer then redraws every
            // instance instead of one.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The application context is passed because the queued work runs after this onReceive
            // call returns.
            REFRESH_EXECUTOR.execute(() -> refreshFromServer(app, appWidgetId));
        }
    }

    /**
     * The method fetches fresh payloads for the stored token, caches them, and always redraws
     * afterwards. It redraws one widget for a valid id, or all of them for INVALID.
     */
    private static void refreshFromServer(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_FCM_TOKEN, "");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // With no token, or only whitespace, no request is made and the widget is redrawn from
        // cached data.
        if (token == null || token.trim().isEmpty()) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidgetStatic(context, appWidgetManager, appWidgetId);
            } else {
                refreshAllWidgets(context);
            }
            return;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(REFRESH_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Timeouts are 8 s to connect and 12 s to read. A timeout throws into the catch below,
            // and the finally block still redraws.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            JSONObject body = new JSONObject();
            body.put("token", token);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bytes);
            }

            int status = connection.getResponseCode();
            // A 2xx response body is read from the input stream, anything else from the error
            // stream. The error stream may be null, which the null check below handles.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();

            StringBuilder response = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }
            }

            // A body from a non-2xx response is read but discarded, and throwing here skips the
            // caching step.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("HTTP " + status);
            }

            JSONObject root = new JSONObject(response.toString());
            // A 2xx reply must also carry "ok": true, or nothing is cached.
            if (!root.optBoolean("ok", false)) {
                throw new IllegalStateException("Refresh rejected");
            }

            // Only the parts present in the response are written. Friends missing from "friends",
            // or a missing "own", keep their earlier cached payloads. apply updates the in-memory
            // preferences at once, so the redraw in finally sees the new data.
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject own = root.optJSONObject("own");
            if (own != null) {
                editor.putString(KEY_PAYLOAD, own.toString());
            }

            JSONObject allFriends = root.optJSONObject("friends");
            if (allFriends != null) {
                Iterator<String> keys = allFriends.keys();
                while (keys.hasNext()) {
                    String friendUid = keys.next();
                    JSONObject friendPayload = allFriends.optJSONObject(friendUid);
                    if (friendPayload != null) {
                        editor.putString(KEY_FRIEND_PAYLOAD_PREFIX + friendUid, friendPayload.toString());
                    }
                }
            }

            editor.apply();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidgetStatic(context, appWidgetManager, appWidgetId);
            } else {
                refreshAllWidgets(context);
            }
        }
    }

    /**
     * The method builds the full RemoteViews for one widget id from cached payloads and that
     * widget's config, then pushes it to the host.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.valrator_tasks_widget);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ownPayload = prefs.getString(KEY_PAYLOAD, "{}");

        // These defaults apply when the widget has no stored config or it cannot be parsed: own
        // tasks only, no friend.
        String mode = "me_only";
        String friendId = "";
        String friendName = "";
        boolean showOwn = true;
        boolean showFriend = false;

        try {
            JSONObject configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            JSONObject config = configs.optJSONObject(String.valueOf(appWidgetId));
            if (config != null) {
                friendId = config.optString("friendId", "");
                friendName = config.optString("displayName", "Friend");
                mode = config.optString("mode", "me_only");
                // Explicit showOwn and showFriend flags win over the mode. The mode decides only
                // when a flag key is absent; for example, mode "both" with no flags turns both
                // sections on.
                showOwn = config.has("showOwn")
                        ? config.optBoolean("showOwn", false)
                        : ("me_only".equals(mode) || "both".equals(mode));
                showFriend = config.has("showFriend")
                        ? config.optBoolean("showFriend", false)
                        : ("both".equals(mode) || "friend_only".equals(mode));
                // The friend section needs a friend id even when the mode or flag asks for it,
                // because the payload key is built from that id.
                showFriend = showFriend && !TextUtils.isEmpty(friendId);
            }
        } catch (Exception ignored) {
        }

        views.setTextViewText(R.id.widget_title, "ValraTor Wellness");
        String subtitle;
        // The subtitle follows the sections. With no friend section it is "Your tasks"; with both
        // sections it is "Your tasks + Sam"; with the friend section only it is "Sam's shared
        // tasks".
        if (!showFriend) {
            subtitle = "Your tasks";
        } else if (showOwn) {
            subtitle = "Your tasks + " + friendName;
        } else {
            subtitle = friendName + "'s shared tasks";
        }
        views.setTextViewText(R.id.widget_subtitle, subtitle);

        views.setViewVisibility(R.id.widget_own_section, showOwn ? android.view.View.VISIBLE : android.view.View.GONE);
        views.setViewVisibility(R.id.widget_friend_section, showFriend ? android.view.View.VISIBLE : android.view.View.GONE);

        if (showOwn) {
            renderSection(views, ownPayload, R.id.widget_summary, R.id.widget_tasks, "your tasks");
        }
        if (showFriend) {
            // If no payload is cached for this friend, "{}" is used, which renders zero counts and
            // "No shared tasks for today".
            String friendPayload = prefs.getString(KEY_FRIEND_PAYLOAD_PREFIX + friendId, "{}");
            views.setTextViewText(R.id.widget_friend_title, TextUtils.isEmpty(friendName) ? "Friend" : friendName);
            renderSection(views, friendPayload, R.id.widget_friend_summary, R.id.widget_friend_tasks, "shared tasks");
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes are offset by widget id so each widget keeps its own PendingIntents and
        // the open and refresh kinds differ. Widget 7 gets 100007 for open and 200007 for refresh.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context,
                100000 + appWidgetId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_root, openPendingIntent);

        // The explicit component targets this provider, and the id extra makes a tap refresh only
        // this instance.
        Intent refreshIntent = new Intent(context, ValraTorTasksWidget.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        refreshIntent.setPackage(context.getPackageName());
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
                context,
                200000 + appWidgetId,
                refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The method parses a payload and writes a counts summary and up to three task lines into the
     * given view ids. If the payload cannot be parsed, it writes sync prompts instead.
     */
    private void renderSection(RemoteViews views, String rawPayload, int summaryViewId, int tasksViewId, String emptyLabel) {
        try {
            JSONObject payload = new JSONObject(rawPayload);
            JSONObject counts = payload.optJSONObject("counts");
            // A missing "counts" object, or a missing count within it, is treated as 0.
            int running = counts != null ? counts.optInt("running", 0) : 0;
            int pending = counts != null ? counts.optInt("pending", 0) : 0;
            int completed = counts != null ? counts.optInt("completed", 0) : 0;
            int noNeeded = counts != null ? counts.optInt("noNeeded", 0) : 0;

            // Counts of running 1, pending 2, completed 0 and noNeeded 0 give "1 running • 2
            // pending • 0 completed". A noNeeded of 3 would append " • 3 no needed".
            String summary = running + " running • " + pending + " pending • " + completed + " completed";
            if (noNeeded > 0) {
                summary += " • " + noNeeded + " no needed";
            }
            views.setTextViewText(summaryViewId, summary);

            JSONArray tasks = payload.optJSONArray("tasks");
            StringBuilder builder = new StringBuilder();
            // At most the first three tasks are shown. With five tasks, only indexes 0 to 2 are
            // rendered, and a missing array shows none.
            int max = tasks != null ? Math.min(tasks.length(), 3) : 0;

            for (int i = 0; i < max; i++) {
                JSONObject task = tasks.optJSONObject(i);
                if (task == null) continue;

                String status = task.optString("status", "pending");
                String title = task.optString("title", "Task");
                String bullet;
                // Statuses map to bullets: running is yellow, completed is green, no_needed is
                // red, and any other or missing status is white.
                if (status.equals("running")) bullet = "🟡";
                else if (status.equals("completed")) bullet = "🟢";
                else if (status.equals("no_needed")) bullet = "🔴";
                else bullet = "⚪";

                builder.append(bullet).append(" ").append(title);
                if (i < max - 1) builder.append("\n");
            }

            // The builder stays empty when there are no tasks or none of the first three entries
            // is an object. With emptyLabel "shared tasks", the text becomes "No shared tasks for
            // today".
            if (TextUtils.isEmpty(builder)) {
                builder.append("No ").append(emptyLabel).append(" for today");
            }

            views.setTextViewText(tasksViewId, builder.toString());
        } catch (Exception ignored) {
            views.setTextViewText(summaryViewId, "Open ValraTor to sync");
            views.setTextViewText(tasksViewId, "No synced data yet");
        }
    }
}
