/*
 * Starts the app's Capacitor bridge with the WellnessWidget plugin, so that calls from the web
 * layer can reach that plugin.
 */
package com.valrator.wellness;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.valrator.wellness.widget.WellnessWidgetPlugin;

/**
 * The app's activity. Its own plugins are registered before super.onCreate starts the bridge.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(WellnessWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
