/*
 * Drives a home-screen widget that shows daily routine status for the user and, optionally, one
 * friend per widget instance. Per-widget settings are stored as one JSON object in shared
 * preferences, keyed by widget id. onUpdate and refreshAllWidgets only redraw from cached
 * payloads. Each widget's refresh button sends a broadcast that onReceive hands to one background
 * thread, which gets a messaging token (cached or freshly requested), posts it with the owner ids
 * the configs need, stores the returned own and friend payloads, and then redraws. updateWidget
 * reads the same preferences and gives each visible section to renderSection.
 */
package com.valrator.wellness.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valrator.wellness.MainActivity;
import com.valrator.wellness.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValraTorRoutineWidget extends AppWidgetProvider {
    /**
     * Action sent by the refresh button; onReceive ignores every other action after the base class
     * has handled it.
     */
    public static final String ACTION_REFRESH = "com.valrator.wellness.ROUTINE_WIDGET_REFRESH";
    public static final String PREFS_NAME = "valrator_wellness_widget";
    public static final String KEY_FCM_TOKEN = "fcm_token";
    /**
     * Holds the last own payload JSON from the server; a friend's payload is stored under the
     * friend prefix followed by that friend's id.
     */
    public static final String KEY_PAYLOAD = "routine_payload";
    public static final String KEY_FRIEND_PAYLOAD_PREFIX = "routine_friend_payload:";
    /**
     * JSON object mapping each widget id, as a string, to its config with mode, friendId,
     * displayName and optional showOwn and showFriend flags.
     */
    public static final String KEY_WIDGET_CONFIGS = "routine_widget_configs";
    /**
     * Single worker thread, so refreshes submitted here run one after another; the fresh-token
     * success callback is also queued on it.
     */
    private static final ExecutorService REFRESH_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String REFRESH_URL =
            "https://widget-sync.example/refreshRoutineWidget";

    /**
     * Redraws from cached preferences only; no network request is made, so a system update shows
     * the last stored payloads.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Redraws every placed instance from cached data. A new provider instance is created because
     * updateWidget is an instance method, though it keeps no instance state.
     */
    public static void refreshAllWidgets(Context context) {
        Context appContext = context.getApplicationContext();
        AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
        ComponentName component = new ComponentName(appContext, ValraTorRoutineWidget.class);
        for (int widgetId : manager.getAppWidgetIds(component))
            new ValraTorRoutineWidget().updateWidget(appContext, manager, widgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Remove configs when widget is deleted
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // Removing each deleted id keeps the config map from growing; if the stored JSON fails
            // to parse, nothing is written and the configs stay as they were.
            JSONObject configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            for (int widgetId : appWidgetIds)
                configs.remove(String.valueOf(widgetId));
            prefs.edit().putString(KEY_WIDGET_CONFIGS, configs.toString()).apply();
        } catch (Exception ignored) {}
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch standard widget broadcasts such as update and delete before
        // the custom action is checked.
        super.onReceive(context, intent);
        if (!ACTION_REFRESH.equals(intent.getAction()))
            return;

        Context appContext = context.getApplicationContext();
        // A refresh intent without the extra yields INVALID_APPWIDGET_ID, which later makes the
        // refresh redraw all widgets instead of one.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // goAsync keeps this broadcast alive after onReceive returns, so the refresh can run on
        // the executor. The finally block releases it, even if refreshFromServer throws, unless the
        // refresh waits for a fresh token, whose listener releases it when done.
        final BroadcastReceiver.PendingResult pending = goAsync();
        REFRESH_EXECUTOR.execute(() -> {
            boolean waitingForToken = false;
            try {
                waitingForToken = refreshFromServer(appContext, appWidgetId, pending);
            } finally {
                if (!waitingForToken) pending.finish();
            }
        });
    }

    /**
     * Returns true when the refresh waits for a fresh token; the token listener then finishes
     * pending.
     */
    private static boolean refreshFromServer(Context context, int appWidgetId,
                                             BroadcastReceiver.PendingResult pending) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing or blank cached token leads to an asynchronous token request instead of a
        // network call on this thread.
        String token = prefs.getString(KEY_FCM_TOKEN, "");

        if (token == null || token.trim().isEmpty()) {
            Log.i("ValraTorRoutineWidget", "No cached FCM token; requesting a fresh token");
            // The success callback runs on the refresh executor, so the HTTP call stays off the
            // main thread; the failure callback has no executor and runs on the main thread, where
            // it only redraws from cache.
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(REFRESH_EXECUTOR, freshToken -> {
                        try {
                            Log.i("ValraTorRoutineWidget", "Fresh FCM token received");
                            performServerRefresh(appContext, appWidgetId, freshToken);
                        } finally {
                            pending.finish();
                        }
                    })
                    .addOnFailureListener(error -> {
                        try {
                            Log.e("ValraTorRoutineWidget", "Unable to get FCM token", error);
                            AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
                            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                                new ValraTorRoutineWidget().updateWidget(appContext, manager, appWidgetId);
                            else
                                refreshAllWidgets(appContext);
                        } finally {
                            pending.finish();
                        }
                    });
            // Returning true tells onReceive's finally block not to finish pending, because the
            // success or failure listener above does it.
            return true;
        }

        Log.i("ValraTorRoutineWidget", "Refresh using cached FCM token for widget=" + appWidgetId);
        // On this path the whole refresh runs synchronously, so onReceive finishes pending once
        // this returns.
        performServerRefresh(appContext, appWidgetId, token);
        return false;
    }

    /**
     * Posts the token and the needed owner ids, caches the server's payloads, and redraws in
     * finally, so a failed request still re-renders from whatever was stored earlier.
     */
    private static void performServerRefresh(Context context, int appWidgetId, String token) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // A fresh token can also be empty; then no request is sent and the widgets just redraw
        // from cache.
        if (token == null || token.trim().isEmpty()) {
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                new ValraTorRoutineWidget().updateWidget(context, manager, appWidgetId);
            else
                refreshAllWidgets(context);
            return;
        }

        // Caching the token lets later refreshes skip the token request.
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply();

        HttpURLConnection connection = null;
        try {
            URL url = new URL(REFRESH_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each time out after five seconds, which limits how long the single
            // executor thread and the held broadcast stay busy.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            JSONObject requestBody = new JSONObject();
            requestBody.put("token", token);
            JSONArray ownerIds = new JSONArray();
            // Builds the owner list from all widget configs: one self marker if any widget shows
            // own routines, plus each distinct non-empty friend id. For example, configs {1:
            // me_only, 2: both with friend a, 3: friend_only with friend a} give ["__SELF__",
            // "a"]. If the configs fail to parse, an empty list is sent.
            try {
                JSONObject configs =
                        new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
                Iterator<String> keys = configs.keys();
                boolean needsOwn = false;
                HashSet<String> friendIds = new HashSet<>();
                while (keys.hasNext()) {
                    JSONObject config = configs.optJSONObject(keys.next());
                    if (config == null) continue;
                    // A config without a mode counts as me_only.
                    String mode = config.optString("mode", "me_only");
                    if ("me_only".equals(mode) || "both".equals(mode)) needsOwn = true;
                    if ("both".equals(mode) || "friend_only".equals(mode)) {
                        String friendId = config.optString("friendId", "").trim();
                        if (!friendId.isEmpty()) friendIds.add(friendId);
                    }
                }
                if (needsOwn) ownerIds.put("__SELF__");
                for (String friendId : friendIds) ownerIds.put(friendId);
            } catch (Exception ignored) {}
            requestBody.put("ownerIds", ownerIds);
            byte[] payload = requestBody.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }

            int code = connection.getResponseCode();
            // Non-2xx responses are read from the error stream so their body can go into the
            // exception message below.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            StringBuilder response = new StringBuilder();
            if (stream != null) {
                // Lines are joined without separators, which does not change the JSON parsed
                // below.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) response.append(line);
                }
            }
            if (code < 200 || code >= 300)
                throw new IllegalStateException("HTTP " + code + ": " + response);

            // A body that is not a JSON object, or that lacks ok set to true, throws into the
            // catch, and every stored payload is left as it was.
            JSONObject reply = new JSONObject(response.toString());
            if (!reply.optBoolean("ok", false))
                throw new IllegalStateException("Refresh rejected: " + response);
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject own = reply.optJSONObject("own");
            // This count only feeds the log line.
            int ownRoutines = own != null && own.optJSONArray("routines") != null
                    ? own.optJSONArray("routines").length() : 0;
            Log.i("ValraTorRoutineWidget", "Refresh HTTP " + code + ", own routines="
                    + ownRoutines);
            // A reply without own keeps the previously stored own payload rather than clearing it;
            // likewise any friend missing from friends keeps its old payload.
            if (own != null) {
                editor.putString(KEY_PAYLOAD, own.toString());
            }
            JSONObject friends = reply.optJSONObject("friends");
            if (friends != null) {
                Iterator<String> keys = friends.keys();
                while (keys.hasNext()) {
                    String friendId = keys.next();
                    JSONObject friendPayload = friends.optJSONObject(friendId);
                    int friendRoutines = friendPayload != null
                            && friendPayload.optJSONArray("routines") != null
                            ? friendPayload.optJSONArray("routines").length() : 0;
                    Log.i("ValraTorRoutineWidget", "Refresh friend owner=" + friendId
                            + ", routines=" + friendRoutines);
                    if (friendPayload != null) {
                        // Stored under the prefix plus the id the server used as key; updateWidget
                        // later looks it up by the config's friendId, so the two must match.
                        editor.putString(KEY_FRIEND_PAYLOAD_PREFIX + friendId,
                                friendPayload.toString());
                    }
                }
            }
            // The own payload and every friend payload are committed together by this single
            // apply.
            editor.apply();
        } catch (Exception error) {
            Log.w("ValraTorRoutineWidget", "Routine widget refresh failed", error);
            // Keep showing the last saved payload.
        } finally {
            if (connection != null)
                connection.disconnect();
            // Redraws just the tapped widget when its id is known, otherwise every instance.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                new ValraTorRoutineWidget().updateWidget(context, manager, appWidgetId);
            else
                refreshAllWidgets(context);
        }
    }

    /**
     * Builds the full view state for one widget from preferences alone, with no network access, so
     * every refresh path can end with it.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.valrator_routines_widget);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to an empty object, which renderSection shows as zero counts and the
        // no-routines message.
        String payload = prefs.getString(KEY_PAYLOAD, "{}");
        String friendId = "";
        String friendName = "";
        // With no config entry, or if the configs JSON fails to parse, the widget shows only the
        // user's own section.
        boolean showOwn = true;
        boolean showFriend = false;
        try {
            JSONObject configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            JSONObject config = configs.optJSONObject(String.valueOf(appWidgetId));
            if (config != null) {
                friendId = config.optString("friendId", "");
                // displayName falls back to Friend only when the key is missing.
                friendName = config.optString("displayName", "Friend");
                String mode = config.optString("mode", "me_only");
                // Without explicit showOwn/showFriend flags, derive the sections from the mode.
                showOwn = config.has("showOwn") ? config.optBoolean("showOwn", false)
                        : ("me_only".equals(mode) || "both".equals(mode));
                // Explicit flags take precedence over the mode, and a flag that is present but not
                // boolean reads as false. For example, mode both with showFriend false shows only
                // own routines.
                showFriend = config.has("showFriend") ? config.optBoolean("showFriend", false)
                        : ("both".equals(mode) || "friend_only".equals(mode));
                // A friend section needs a friend id to find its payload, so an empty id hides it
                // even in friend_only mode, which can leave both sections hidden.
                showFriend = showFriend && !TextUtils.isEmpty(friendId);
            }
        } catch (Exception ignored) {}

        views.setTextViewText(R.id.routine_widget_title, "ValraTor Routines");
        // With displayName Coach and both sections shown, this reads "Your routines + Coach"; with
        // the friend section alone it reads "Coach's routines"; otherwise it shows the default
        // text.
        views.setTextViewText(R.id.routine_widget_subtitle, showFriend
                ? (showOwn ? "Your routines + " + friendName : friendName + "'s routines")
                : "Today's routines");
        views.setViewVisibility(R.id.routine_widget_own_section, showOwn ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.routine_widget_friend_section, showFriend ? View.VISIBLE : View.GONE);

        if (showOwn) {
            renderSection(views, payload, R.id.routine_widget_own_summary, R.id.routine_widget_own_routines);
        }
        if (showFriend) {
            String friendPayload = prefs.getString(KEY_FRIEND_PAYLOAD_PREFIX + friendId, "{}");
            // Also covers a displayName stored as an empty string.
            views.setTextViewText(R.id.routine_widget_friend_title, TextUtils.isEmpty(friendName) ? "Friend" : friendName);
            renderSection(views, friendPayload, R.id.routine_widget_friend_summary, R.id.routine_widget_friend_routines);
        }

        // Open app on tap
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is offset by widget id so each widget has its own open PendingIntent.
        PendingIntent openPI = PendingIntent.getActivity(context, 300_000 + appWidgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.routine_widget_root, openPI);

        // Refresh button
        Intent refreshIntent = new Intent(context, ValraTorRoutineWidget.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // An explicit component and package keep this broadcast inside the app.
        refreshIntent.setPackage(context.getPackageName());
        // Refresh intents differ only in their extras, so a shared request code would make them
        // match, and FLAG_UPDATE_CURRENT would overwrite another widget's id. The two offsets keep
        // open and refresh codes apart: widget 12 uses 300012 and 400012.
        PendingIntent refreshPI = PendingIntent.getBroadcast(context, 400_000 + appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.routine_widget_refresh, refreshPI);

        // Replaces the widget's whole view state in one call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills a summary line and a text list from one payload JSON; any exception, such as invalid
     * JSON, replaces both texts with an error prompt.
     */
    private void renderSection(RemoteViews views, String payload, int summaryId, int routinesId) {
        try {
            JSONObject root = new JSONObject(payload);
            JSONObject counts = root.optJSONObject("counts");
            // A missing counts object or missing count shows as zero.
            int yes = counts != null ? counts.optInt("yes", 0) : 0;
            int no = counts != null ? counts.optInt("no", 0) : 0;
            int pending = counts != null ? counts.optInt("pending", 0) : 0;
            views.setTextViewText(summaryId, "✓ " + yes + "   ✕ " + no + "   ○ " + pending);

            JSONArray arr = root.optJSONArray("routines");
            StringBuilder list = new StringBuilder();
            if (arr != null) {
                // Only the first five array entries are considered; entries that are not objects
                // are skipped but still use up one of the five slots.
                int max = Math.min(arr.length(), 5);
                for (int i = 0; i < max; i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null)
                        continue;
                    String status = r.optString("status", "pending");
                    // Any status other than pending or yes, including unknown values, gets the
                    // cross marker.
                    String marker = "pending".equals(status) ? "○" : "yes".equals(status) ? "✓" : "✕";
                    list.append(marker).append(' ').append(r.optString("title", "Routine"));

                    String inputType = r.optString("inputType", "none");
                    String unit = r.optString("unit", "");
                    boolean logged = r.optBoolean("hasLog", false);
                    boolean hasValue = false;

                    // Show simple number input
                    if ("number".equals(inputType) && !r.isNull("value")) {
                        // A value that is present but not numeric becomes NaN and is left out, so
                        // hasValue stays false and the routine falls through to the not entered or
                        // not logged lines below.
                        double val = r.optDouble("value", Double.NaN);
                        if (!Double.isNaN(val)) {
                            list.append("\n  Input: ").append(formatNumber(val));
                            if (!TextUtils.isEmpty(unit)) list.append(' ').append(unit);
                            list.append(" (logged)");
                            hasValue = true;
                        }
                    }

                    // Show multi-field input
                    JSONArray fields = r.optJSONArray("inputFields");
                    JSONObject values = r.optJSONObject("values");
                    if ("multi".equals(inputType) && fields != null && values != null) {
                        for (int f = 0; f < fields.length(); f++) {
                            JSONObject field = fields.optJSONObject(f);
                            if (field == null) continue;
                            String key = field.optString("key", "");
                            // Skips fields without a key and values that are absent, null or
                            // non-numeric; the label falls back to the key.
                            if (TextUtils.isEmpty(key) || !values.has(key) || values.isNull(key)) continue;
                            double val = values.optDouble(key, Double.NaN);
                            if (Double.isNaN(val)) continue;
                            String label = field.optString("label", key);
                            String fUnit = field.optString("unit", "");
                            list.append("\n  ").append(label).append(": ").append(formatNumber(val));
                            if (!TextUtils.isEmpty(fUnit)) list.append(' ').append(fUnit);
                            hasValue = true;
                        }
                    }

                    // Show logged but no value
                    if (logged && !hasValue && ("number".equals(inputType) || "multi".equals(inputType))) {
                        // hasValue covers both number and multi output, so this line appears only
                        // when a logged routine produced no usable value.
                        list.append("\n  Input: not entered");
                    }

                    // Show not logged
                    if (!logged && ("number".equals(inputType) || "multi".equals(inputType))) {
                        list.append("\n  Input: not logged");
                    }

                    // Show remark
                    String remark = r.optString("remark", "");
                    if (!remark.isEmpty()) {
                        list.append("\n  Note: ").append(remark);
                    }

                    // Puts a blank line between listed entries but none after the entry at index
                    // max - 1.
                    if (i < max - 1)
                        list.append("\n\n");
                }
            }
            // An empty or missing routines array, or one with only non-object entries in the first
            // five, shows this message.
            if (list.length() == 0)
                list.append("No routines scheduled today");
            views.setTextViewText(routinesId, list.toString());
        } catch (Exception e) {
            views.setTextViewText(summaryId, "Unable to load");
            views.setTextViewText(routinesId, "Tap refresh to try again");
        }
    }

    /**
     * Whole values print without a decimal part: 12.0 becomes "12" while 12.5 stays "12.5".
     */
    private static String formatNumber(double val) {
        return val == Math.rint(val) ? String.valueOf((long) val) : String.valueOf(val);
    }

}
