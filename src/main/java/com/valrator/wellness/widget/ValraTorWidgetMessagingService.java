/*
 * Handles Firebase Cloud Messaging data messages that carry widget payloads, caching each payload
 * in the widget preferences file and asking the matching widget class to redraw. It also caches
 * each new registration token in the same file.
 */
package com.valrator.wellness.widget;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ValraTorWidgetMessagingService extends FirebaseMessagingService {
    private static final String PREFS_NAME = "valrator_wellness_widget";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String type = remoteMessage.getData().get("type");
        String ownerId = remoteMessage.getData().get("ownerId");
        String target = remoteMessage.getData().get("target");
        String payload = remoteMessage.getData().get("payload");
        // Only ownerId and payload must be non-blank; a missing type matches neither branch below,
        // so nothing is written.
        if (ownerId == null || ownerId.trim().isEmpty() || payload == null || payload.trim().isEmpty()) return;

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if ("valrator_widget_task_update".equals(type)) {
            // Any target other than "own", including a missing one, is stored per friend; for
            // example, ownerId "u7" is stored under "friend_payload:u7".
            if ("own".equals(target)) editor.putString("payload", payload);
            else editor.putString("friend_payload:" + ownerId, payload);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // refresh that follows already sees the new payload.
            editor.apply();
            ValraTorTasksWidget.refreshAllWidgets(getApplicationContext());
            return;
        }
        if ("valrator_widget_routine_update".equals(type)) {
            if ("own".equals(target)) editor.putString("routine_payload", payload);
            else editor.putString("routine_friend_payload:" + ownerId, payload);
            editor.apply();
            ValraTorRoutineWidget.refreshAllWidgets(getApplicationContext());
        }
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply();
    }
}
