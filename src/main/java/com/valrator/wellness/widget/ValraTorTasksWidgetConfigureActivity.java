/*
 * A configuration screen, built in code with no layout file, where the user picks what one app
 * widget instance shows: their own data only, their own plus a friend's, or a friend's only. It
 * reads the widget id from the launching intent and restores any config already stored under that
 * id. It then lists friends from a JSON array kept in shared preferences. Radio and friend-button
 * clicks only update the selection fields. OK validates them and calls saveConfig, which stores
 * the config, pushes a layout, broadcasts a refresh and finishes with RESULT_OK; every earlier
 * exit leaves RESULT_CANCELED in place.
 */
package com.valrator.wellness.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrator.wellness.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValraTorTasksWidgetConfigureActivity extends Activity {

    /**
     * The same preferences file is written by WellnessWidgetPlugin and
     * ValraTorWidgetMessagingService, so these names must stay in step with theirs.
     */
    private static final String PREFS_NAME = "valrator_wellness_widget";
    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_WIDGET_CONFIGS = "widget_configs";

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra; its string form, such as "42", is
     * the key of this widget's entry in the widget_configs JSON object.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private LinearLayout friendList;
    private TextView selectedFriendLabel;

    private RadioButton meOnlyRadio;
    private RadioButton bothRadio;
    private RadioButton friendOnlyRadio;

    /**
     * Holds "me_only", "both" or "friend_only"; loadExistingConfig and saveConfig both turn any
     * other value into "me_only".
     */
    private String selectedMode = "me_only";
    /**
     * An empty id means no friend is chosen, and OK refuses to save in the two friend modes while
     * it is empty.
     */
    private String selectedFriendId = "";
    private String selectedFriendName = "";
    private String selectedFriendUsername = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that a back press or any early finish reports cancellation
        // to the widget host, which then does not keep an unconfigured widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // Without a valid id there is no key to store a config under, so the activity finishes
        // with the cancelled result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Must run before the radios and label are built, because they read selectedMode and the
        // friend fields that this call fills in.
        loadExistingConfig();

        // dp converts to pixels; for example, at density 2.0 this padding is 40 px and
        // smallPadding is 16 px.
        int padding = dp(20);
        int smallPadding = dp(8);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.parseColor("#171A22"));

        TextView title = new TextView(this);
        title.setText("ValraTor Tasks Widget");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        TextView desc = new TextView(this);
        desc.setText("Choose what this widget should show.");
        desc.setTextColor(Color.LTGRAY);
        desc.setTextSize(13);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        descParams.topMargin = smallPadding;
        root.addView(desc, descParams);

        RadioGroup modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        modeGroup.setPadding(0, padding / 2, 0, 0);

        meOnlyRadio = new RadioButton(this);
        meOnlyRadio.setId(View.generateViewId());
        meOnlyRadio.setText("Me only");
        meOnlyRadio.setTextColor(Color.WHITE);
        meOnlyRadio.setTextSize(14);
        meOnlyRadio.setChecked(true);
        modeGroup.addView(meOnlyRadio);

        bothRadio = new RadioButton(this);
        bothRadio.setId(View.generateViewId());
        bothRadio.setText("Me + Friend");
        bothRadio.setTextColor(Color.WHITE);
        bothRadio.setTextSize(14);
        modeGroup.addView(bothRadio);

        friendOnlyRadio = new RadioButton(this);
        friendOnlyRadio.setId(View.generateViewId());
        friendOnlyRadio.setText("Friend only");
        friendOnlyRadio.setTextColor(Color.WHITE);
        friendOnlyRadio.setTextSize(14);
        modeGroup.addView(friendOnlyRadio);

        // Replaces the default Me only check with the restored mode; any mode not matched here
        // also lands on Me only.
        if ("both".equals(selectedMode)) {
            bothRadio.setChecked(true);
        } else if ("friend_only".equals(selectedMode)) {
            friendOnlyRadio.setChecked(true);
        } else {
            meOnlyRadio.setChecked(true);
        }

        root.addView(modeGroup);

        TextView friendTitle = new TextView(this);
        friendTitle.setText("Select friend");
        friendTitle.setTextColor(Color.WHITE);
        friendTitle.setTextSize(14);
        friendTitle.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams friendTitleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        friendTitleParams.topMargin = padding / 2;
        root.addView(friendTitle, friendTitleParams);

        selectedFriendLabel = new TextView(this);
        // A friend kept from the stored config shows as selected, as after tapping it.
        boolean friendKept = !TextUtils.isEmpty(selectedFriendId);
        // With name "Friend" and username "f1" this reads "Selected: Friend (@f1)"; with an empty
        // username only the name follows "Selected: ".
        selectedFriendLabel.setText(friendKept ? "Selected: " + (selectedFriendUsername.isEmpty() ? selectedFriendName : selectedFriendName + " (@" + selectedFriendUsername + ")") : "No friend selected");
        selectedFriendLabel.setTextColor(friendKept ? Color.rgb(170, 220, 255) : Color.LTGRAY);
        selectedFriendLabel.setTextSize(12);
        root.addView(selectedFriendLabel);

        ScrollView scroll = new ScrollView(this);
        friendList = new LinearLayout(this);
        friendList.setOrientation(LinearLayout.VERTICAL);
        friendList.setPadding(0, smallPadding, 0, smallPadding);
        // friendList must be created before this call, since populateFriends adds its buttons or
        // messages straight into it.
        populateFriends(smallPadding);
        scroll.addView(friendList);

        // A height of 0 with weight 1 gives the scroll view all the height left between the header
        // and the OK button, so a long friend list scrolls instead of pushing OK off screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        );
        root.addView(scroll, scrollParams);

        Button ok = new Button(this);
        ok.setAllCaps(false);
        ok.setText("OK");
        // In me_only mode the config is saved with empty friend fields, so a friend restored or
        // tapped earlier is dropped; the other two modes need a selected friend id.
        ok.setOnClickListener(v -> {
            if ("me_only".equals(selectedMode)) {
                saveConfig("", "", "", selectedMode);
                return;
            }
            if (TextUtils.isEmpty(selectedFriendId)) {
                selectedFriendLabel.setText("Please select a friend first.");
                selectedFriendLabel.setTextColor(Color.rgb(255, 120, 120));
                return;
            }
            saveConfig(selectedFriendId, selectedFriendName, selectedFriendUsername, selectedMode);
        });

        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        okParams.topMargin = smallPadding;
        root.addView(ok, okParams);

        // Each radio click changes only the mode and the dimming; the chosen friend is kept, so
        // switching back to a friend mode needs no new selection.
        meOnlyRadio.setOnClickListener(v -> {
            selectedMode = "me_only";
            updateFriendSelectionState(friendTitle);
        });
        bothRadio.setOnClickListener(v -> {
            selectedMode = "both";
            updateFriendSelectionState(friendTitle);
        });
        friendOnlyRadio.setOnClickListener(v -> {
            selectedMode = "friend_only";
            updateFriendSelectionState(friendTitle);
        });

        // This first call dims the friend section when the restored mode is me_only, before the
        // user touches anything.
        updateFriendSelectionState(friendTitle);
        setContentView(root);
    }

    /**
     * Sets opacity to 0.45 for the title, label and list in me_only mode and back to full in the
     * two friend modes.
     */
    private void updateFriendSelectionState(TextView friendTitle) {
        boolean enabled = !"me_only".equals(selectedMode);
        float alpha = enabled ? 1f : 0.45f;

        friendTitle.setAlpha(alpha);
        selectedFriendLabel.setAlpha(alpha);
        friendList.setAlpha(alpha);
        friendList.setEnabled(enabled);
    }

    /**
     * Reads widget_configs as a JSON object keyed by widget id; a missing entry or a parse failure
     * leaves the field defaults (me_only, no friend) untouched.
     */
    private void loadExistingConfig() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            JSONObject configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            JSONObject existing = configs.optJSONObject(String.valueOf(appWidgetId));
            if (existing == null) return;

            String mode = existing.optString("mode", "me_only");
            // A stored mode outside the three known values is treated as me_only rather than
            // leaving no radio checked.
            if (!"me_only".equals(mode) && !"both".equals(mode) && !"friend_only".equals(mode)) {
                mode = "me_only";
            }
            selectedMode = mode;
            selectedFriendId = existing.optString("friendId", "");
            selectedFriendName = existing.optString("displayName", "");
            selectedFriendUsername = existing.optString("username", "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Expects a JSON array of objects with id, displayName and username; an empty array shows a
     * hint instead of buttons, and unparsable JSON shows a red error line instead.
     */
    private void populateFriends(int smallPadding) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String friendsJson = prefs.getString(KEY_FRIENDS, "[]");

        try {
            JSONArray friends = new JSONArray(friendsJson);
            if (friends.length() == 0) {
                TextView empty = new TextView(this);
                empty.setText("Open ValraTor Wellness once and load your Friends list first.");
                empty.setTextColor(Color.LTGRAY);
                empty.setTextSize(13);
                friendList.addView(empty);
                return;
            }

            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so one bad element does not hide
                // the rest.
                if (friend == null) continue;

                String id = friend.optString("id", "");
                // A missing displayName shows as "Friend". A missing id leaves selectedFriendId
                // empty when that button is tapped, so OK still asks for a friend.
                String name = friend.optString("displayName", "Friend");
                String username = friend.optString("username", "");

                Button friendButton = new Button(this);
                friendButton.setAllCaps(false);
                // Example: name "Friend" and username "f1" give a two-line button, "Friend" over
                // "@f1".
                friendButton.setText(username.isEmpty() ? name : name + "\n@" + username);
                friendButton.setTextColor(Color.WHITE);
                // The lambda captures this iteration's id, name and username, so each button
                // selects its own friend.
                friendButton.setOnClickListener(v -> {
                    selectedFriendId = id;
                    selectedFriendName = name;
                    selectedFriendUsername = username;
                    selectedFriendLabel.setText("Selected: " + (username.isEmpty() ? name : name + " (@" + username + ")"));
                    selectedFriendLabel.setTextColor(Color.rgb(170, 220, 255));
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = smallPadding;
                friendList.addView(friendButton, params);
            }
        } catch (Exception e) {
            TextView error = new TextView(this);
            error.setText("Unable to load friends. Open the app and try again.");
            error.setTextColor(Color.RED);
            friendList.addView(error);
        }
    }

    /**
     * Checks mode and friend again, as the OK handler does, so no caller can store a friend mode
     * without a friend id. It then derives two flags: me_only gives showOwn true and showFriend
     * false, both gives true and true, and friend_only gives false and true.
     */
    private void saveConfig(String friendId, String displayName, String username, String mode) {
        try {
            JSONObject config = new JSONObject();
            String safeMode = "me_only".equals(mode) || "both".equals(mode) || "friend_only".equals(mode) ? mode : "me_only";
            if (("both".equals(safeMode) || "friend_only".equals(safeMode)) && TextUtils.isEmpty(friendId)) {
                selectedFriendLabel.setText("Please select a friend first.");
                selectedFriendLabel.setTextColor(Color.rgb(255, 120, 120));
                return;
            }

            config.put("friendId", friendId);
            config.put("displayName", displayName);
            config.put("username", username);
            config.put("mode", safeMode);
            config.put("showOwn", "me_only".equals(safeMode) || "both".equals(safeMode));
            config.put("showFriend", "both".equals(safeMode) || "friend_only".equals(safeMode));

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            JSONObject configs;
            // If the stored map cannot be parsed, a fresh empty map is used so the save still goes
            // ahead.
            try {
                configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            } catch (Exception ignored) {
                configs = new JSONObject();
            }
            // put replaces any earlier config for this widget id and leaves other widgets' entries
            // as they were.
            configs.put(String.valueOf(appWidgetId), config);

            // commit writes synchronously, so the new config is on disk before the refresh
            // broadcast below makes a widget read it.
            prefs.edit().putString(KEY_WIDGET_CONFIGS, configs.toString()).commit();

            // Pushes the plain widget layout right away so the new instance shows something before
            // the refresh fills in its data.
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            RemoteViews loading = new RemoteViews(getPackageName(), R.layout.valrator_tasks_widget);
            manager.updateAppWidget(appWidgetId, loading);

            // setPackage confines this implicit broadcast to receivers inside this app.
            Intent refreshIntent = new Intent("com.valrator.wellness.WIDGET_REFRESH");
            refreshIntent.setPackage(getPackageName());
            sendBroadcast(refreshIntent);

            // The host keeps the widget only when it receives RESULT_OK with the same widget id in
            // the extras.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The product is truncated toward zero; for example, 20 at density 2.625 gives 52.5, returned
     * as 52.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }
}
