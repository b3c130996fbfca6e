/*
 * Configures one instance of the routine app widget: it reads the widget id from the launching
 * intent, builds its whole screen in code, and lets the user pick a mode (me only, me + friend,
 * friend only) and a friend from a JSON list cached in shared preferences. loadExistingConfig
 * seeds the selection fields before the views are built, so a reopened screen shows the earlier
 * choice. Radio and friend-button clicks change those fields. OK checks them and calls saveConfig,
 * which stores a per-widget JSON entry keyed by widget id, pushes the widget layout, broadcasts a
 * package-scoped refresh action and finishes with RESULT_OK.
 */
package com.valrator.wellness.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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

public class ValraTorRoutineWidgetConfigureActivity extends Activity {
    /**
     * All three keys live in the same preferences file. KEY_FRIENDS holds a JSON array of friend
     * objects with id, displayName and username, and KEY_WIDGET_CONFIGS holds one JSON object
     * mapping each widget id string to its config.
     */
    private static final String PREFS_NAME = "valrator_wellness_widget";
    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_WIDGET_CONFIGS = "routine_widget_configs";

    /**
     * It stays INVALID_APPWIDGET_ID unless the launching intent supplies an id, and onCreate
     * finishes at once in that case.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private LinearLayout friendList;
    private TextView selectedFriendLabel;
    private RadioButton meOnlyRadio;
    private RadioButton bothRadio;
    private RadioButton friendOnlyRadio;
    /**
     * The selection state starts as "me_only" with empty friend fields, which means no friend is
     * chosen. loadExistingConfig may overwrite it, and the radio and friend-button listeners
     * update it; saveConfig reads it. Mode is one of "me_only", "both" or "friend_only".
     */
    private String selectedMode = "me_only";
    private String selectedFriendId = "";
    private String selectedFriendName = "";
    private String selectedFriendUsername = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result is set to canceled first, so any exit before saveConfig succeeds reports
        // cancel to the widget host, including the back button and the early finish below.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // This must run before the views are built, because the default radio and the
        // selected-friend label read the loaded fields.
        loadExistingConfig();

        // Dp values are converted to pixels by density. At density 2.0, 20dp becomes 40px and 8dp
        // becomes 16px, and the cast truncates any fraction.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        int small = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.parseColor("#171A22"));

        TextView title = new TextView(this);
        title.setText("ValraTor Routine Widget");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("Choose what this widget should show.");
        subtitle.setTextColor(Color.LTGRAY);
        subtitle.setTextSize(13);
        subtitle.setPadding(0, small, 0, 0);
        root.addView(subtitle);

        RadioGroup modeGroup = new RadioGroup(this);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        modeGroup.setPadding(0, padding / 2, 0, 0);

        meOnlyRadio = makeRadio("Me only");
        bothRadio = makeRadio("Me + Friend");
        friendOnlyRadio = makeRadio("Friend only");

        modeGroup.addView(meOnlyRadio);
        modeGroup.addView(bothRadio);
        modeGroup.addView(friendOnlyRadio);

        // Any stored mode other than "both" or "friend_only", including an unknown string, falls
        // back to checking Me only.
        RadioButton defaultSelected = "both".equals(selectedMode)
                ? bothRadio
                : "friend_only".equals(selectedMode) ? friendOnlyRadio : meOnlyRadio;
        defaultSelected.setChecked(true);

        root.addView(modeGroup);

        TextView selectFriendTitle = new TextView(this);
        selectFriendTitle.setText("Select friend");
        selectFriendTitle.setTextColor(Color.WHITE);
        selectFriendTitle.setTextSize(14);
        selectFriendTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        selectFriendTitle.setPadding(0, padding / 2, 0, 0);
        root.addView(selectFriendTitle);

        selectedFriendLabel = new TextView(this);
        // A friend kept from the stored config shows as selected, as after tapping it.
        boolean friendKept = !TextUtils.isEmpty(selectedFriendId);
        // With name "Sam" and username "sam", the label reads "Selected: Sam (@sam)". With no
        // username it reads just "Selected: Sam".
        selectedFriendLabel.setText(friendKept ? "Selected: " + (selectedFriendUsername.isEmpty() ? selectedFriendName : selectedFriendName + " (@" + selectedFriendUsername + ")") : "No friend selected");
        selectedFriendLabel.setTextColor(friendKept ? Color.rgb(170, 220, 255) : Color.LTGRAY);
        selectedFriendLabel.setTextSize(12);
        root.addView(selectedFriendLabel);

        ScrollView scrollView = new ScrollView(this);
        friendList = new LinearLayout(this);
        friendList.setOrientation(LinearLayout.VERTICAL);
        friendList.setPadding(0, small, 0, small);

        populateFriends(small);

        scrollView.addView(friendList);
        // Height 0 with weight 1 gives the scroll view the space left between the header and the
        // OK button, so a long friend list scrolls while OK stays on screen.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        Button ok = new Button(this);
        ok.setAllCaps(false);
        ok.setText("OK");
        // Me only saves blank friend fields even if a friend was tapped, so no stale friend is
        // stored. The other modes need a friend id; without one, the label turns red and nothing
        // is saved.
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
        root.addView(ok);

        // These listeners only record the mode and refresh the dimming. The RadioGroup itself
        // keeps exactly one radio checked.
        meOnlyRadio.setOnClickListener(v -> {
            selectedMode = "me_only";
            updateFriendState(selectFriendTitle);
        });
        bothRadio.setOnClickListener(v -> {
            selectedMode = "both";
            updateFriendState(selectFriendTitle);
        });
        friendOnlyRadio.setOnClickListener(v -> {
            selectedMode = "friend_only";
            updateFriendState(selectFriendTitle);
        });

        // This applies the dimming that matches the loaded or default mode before the first draw.
        updateFriendState(selectFriendTitle);
        setContentView(root);
    }

    private RadioButton makeRadio(String text) {
        RadioButton radio = new RadioButton(this);
        // Each radio gets a unique generated id, which RadioGroup uses to track which child is
        // checked.
        radio.setId(View.generateViewId());
        radio.setText(text);
        radio.setTextColor(Color.WHITE);
        radio.setTextSize(14);
        return radio;
    }

    /**
     * When the mode is me_only, the friend title, label and list fade to 45% opacity and the list
     * container is marked disabled. Any other mode restores full opacity.
     */
    private void updateFriendState(TextView selectFriendTitle) {
        boolean friendRequired = !"me_only".equals(selectedMode);
        float alpha = friendRequired ? 1f : 0.45f;
        selectFriendTitle.setAlpha(alpha);
        selectedFriendLabel.setAlpha(alpha);
        friendList.setAlpha(alpha);
        friendList.setEnabled(friendRequired);
    }

    /**
     * This reads only this widget's entry. If there is no entry, the defaults stay. Missing keys
     * fall back one by one, and any parse error is swallowed, leaving the defaults in place.
     */
    private void loadExistingConfig() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            JSONObject configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            JSONObject config = configs.optJSONObject(String.valueOf(appWidgetId));
            if (config == null) return;

            selectedMode = config.optString("mode", "me_only");
            selectedFriendId = config.optString("friendId", "");
            selectedFriendName = config.optString("displayName", "");
            selectedFriendUsername = config.optString("username", "");
        } catch (Exception ignored) {
        }
    }

    /**
     * The method adds one button per friend object in the cached array. If the array is empty, it
     * shows a hint instead. If the JSON cannot be parsed, the list stays blank.
     */
    private void populateFriends(int small) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String raw = prefs.getString(KEY_FRIENDS, "[]");

        try {
            JSONArray friends = new JSONArray(raw);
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
                // Entries that are not JSON objects are skipped and get no button.
                if (friend == null) continue;

                String friendId = friend.optString("id", "");
                // A friend with no displayName is shown and saved as "Friend".
                String displayName = friend.optString("displayName", "Friend");
                String username = friend.optString("username", "");

                Button button = new Button(this);
                button.setAllCaps(false);
                button.setText(username.isEmpty() ? displayName : displayName + "\n@" + username);
                button.setTextColor(Color.WHITE);
                // Each button's lambda captures its own friend's values, so a tap copies that
                // friend into the selection fields and updates the label the same way onCreate
                // formats a kept friend.
                button.setOnClickListener(v -> {
                    selectedFriendId = friendId;
                    selectedFriendName = displayName;
                    selectedFriendUsername = username;
                    selectedFriendLabel.setText("Selected: " + (username.isEmpty() ? displayName : displayName + " (@" + username + ")"));
                    selectedFriendLabel.setTextColor(Color.rgb(170, 220, 255));
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.bottomMargin = small;
                friendList.addView(button, params);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The stored config holds the mode plus two flags derived from it. "me_only" gives showOwn
     * true and showFriend false, "both" gives true and true, and "friend_only" gives false and
     * true.
     */
    private void saveConfig(String friendId, String displayName, String username, String mode) {
        try {
            JSONObject config = new JSONObject();
            config.put("friendId", friendId);
            config.put("displayName", displayName);
            config.put("username", username);
            config.put("mode", mode);
            config.put("showOwn", "me_only".equals(mode) || "both".equals(mode));
            config.put("showFriend", "both".equals(mode) || "friend_only".equals(mode));

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            JSONObject configs;
            // If the stored JSON cannot be parsed, it is replaced with an empty object. That drops
            // other widgets' entries but still lets this save go through.
            try {
                configs = new JSONObject(prefs.getString(KEY_WIDGET_CONFIGS, "{}"));
            } catch (Exception ignored) {
                configs = new JSONObject();
            }

            configs.put(String.valueOf(appWidgetId), config);
            // commit writes synchronously, so the new entry is already stored when the refresh
            // broadcast below is sent.
            prefs.edit()
                    .putString(KEY_WIDGET_CONFIGS, configs.toString())
                    .commit();

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // This gives the host the bare widget layout at once, with no data bound. Filling in
            // the content is left to the refresh broadcast that follows.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.valrator_routines_widget);
            manager.updateAppWidget(appWidgetId, views);

            Intent refreshIntent = new Intent("com.valrator.wellness.ROUTINE_WIDGET_REFRESH");
            // setPackage limits delivery of the refresh action to receivers inside this app.
            refreshIntent.setPackage(getPackageName());
            sendBroadcast(refreshIntent);

            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception ignored) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
