/*
 * A Capacitor plugin, registered as WellnessWidget, through which the web layer writes widget data
 * into the preferences file that the widget screens and the messaging service also use. Each
 * update or clear method writes or removes one key and then calls refresh, which broadcasts to
 * both the tasks and the routine widget classes, whichever key changed. Two getters read stored
 * per-widget configs back as arrays.
 */
package com.valrator.wellness.widget;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "WellnessWidget")
public class WellnessWidgetPlugin extends Plugin {
    private static final String PREFS_NAME = "valrator_wellness_widget";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_WIDGET_CONFIGS = "widget_configs";
    private static final String KEY_FRIEND_PAYLOAD_PREFIX = "friend_payload:";

    @PluginMethod
    public void getFcmToken(PluginCall call) {
        // The token is also cached under "fcm_token", the same key the messaging service writes in
        // onNewToken.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString("fcm_token", token)
                    .apply();
                JSObject result = new JSObject();
                result.put("token", token);
                call.resolve(result);
            })
            .addOnFailureListener(error -> call.reject("Unable to get FCM token", error));
    }

    @PluginMethod
    public void update(PluginCall call) {
        // A call with no payload stores the string "{}".
        String payload = call.getString("payload", "{}");
        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PAYLOAD, payload)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void updateRoutine(PluginCall call) {
        String payload = call.getString("payload", "{}");
        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("routine_payload", payload)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void updateRoutineFriend(PluginCall call) {
        // A blank friendId is rejected here, because the key is built from it.
        String friendId = call.getString("friendId", "");
        String payload = call.getString("payload", "{}");
        if (friendId == null || friendId.trim().isEmpty()) {
            call.reject("friendId is required");
            return;
        }
        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("routine_friend_payload:" + friendId, payload)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void clearRoutineFriend(PluginCall call) {
        String friendId = call.getString("friendId", "");
        // Unlike the update methods, a blank friendId resolves successfully without removing or
        // refreshing anything.
        if (friendId == null || friendId.trim().isEmpty()) {
            call.resolve(new JSObject());
            return;
        }
        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove("routine_friend_payload:" + friendId)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void updateFriend(PluginCall call) {
        String friendId = call.getString("friendId", "");
        String payload = call.getString("payload", "{}");
        if (friendId == null || friendId.trim().isEmpty()) {
            call.reject("friendId is required");
            return;
        }

        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FRIEND_PAYLOAD_PREFIX + friendId, payload)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void clearFriend(PluginCall call) {
        String friendId = call.getString("friendId", "");
        if (friendId == null || friendId.trim().isEmpty()) {
            call.resolve(new JSObject());
            return;
        }

        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_FRIEND_PAYLOAD_PREFIX + friendId)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void setFriends(PluginCall call) {
        // The friends string is stored as given, without parsing; the configure activity parses it
        // later and shows an error line if it is malformed.
        String friends = call.getString("friends", "[]");
        Context context = getContext();
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_FRIENDS, friends)
            .apply();
        refresh(context);
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void getWidgetConfigs(PluginCall call) {
        Context context = getContext();
        String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_WIDGET_CONFIGS, "{}");
        JSArray result = new JSArray();
        try {
            JSONObject configs = new JSONObject(raw);
            // names() returns null for an empty object, so an empty store yields an empty configs
            // array.
            JSONArray ids = configs.names();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i, "");
                    JSONObject config = configs.optJSONObject(id);
                    if (config == null) continue;
                    JSObject item = new JSObject();
                    // A key that is not an integer makes parseInt throw; the outer catch then ends
                    // the loop, and only the items added before it are returned.
                    item.put("appWidgetId", Integer.parseInt(id));
                    item.put("friendId", config.optString("friendId", ""));
                    item.put("displayName", config.optString("displayName", "Friend"));
                    item.put("username", config.optString("username", ""));
                    // A config with no mode field is reported here as "both".
                    item.put("mode", config.optString("mode", "both"));
                    result.put(item);
                }
            }
        } catch (Exception ignored) {
        }

        JSObject out = new JSObject();
        out.put("configs", result);
        call.resolve(out);
    }

    @PluginMethod
    public void getRoutineWidgetConfigs(PluginCall call) {
        Context context = getContext();
        // Reads routine_widget_configs, which has the same per-widget-id shape as widget_configs,
        // and builds the result the same way.
        String raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("routine_widget_configs", "{}");
        JSArray result = new JSArray();
        try {
            JSONObject configs = new JSONObject(raw);
            JSONArray ids = configs.names();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.optString(i, "");
                    JSONObject config = configs.optJSONObject(id);
                    if (config == null) continue;
                    JSObject item = new JSObject();
                    item.put("appWidgetId", Integer.parseInt(id));
                    item.put("friendId", config.optString("friendId", ""));
                    item.put("displayName", config.optString("displayName", "Friend"));
                    item.put("username", config.optString("username", ""));
                    item.put("mode", config.optString("mode", "both"));
                    result.put(item);
                }
            }
        } catch (Exception ignored) {
        }

        JSObject out = new JSObject();
        out.put("configs", result);
        call.resolve(out);
    }

    /**
     * Each intent names its component and package, so the two refresh actions reach only this
     * app's two widget classes.
     */
    private static void refresh(Context context) {
        Intent tasksIntent = new Intent(context, ValraTorTasksWidget.class);
        tasksIntent.setAction("com.valrator.wellness.WIDGET_REFRESH");
        tasksIntent.setPackage(context.getPackageName());
        context.sendBroadcast(tasksIntent);

        Intent routineIntent = new Intent(context, ValraTorRoutineWidget.class);
        routineIntent.setAction("com.valrator.wellness.ROUTINE_WIDGET_REFRESH");
        routineIntent.setPackage(context.getPackageName());
        context.sendBroadcast(routineIntent);
    }
}
