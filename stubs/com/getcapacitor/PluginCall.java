// Stand-in for Capacitor's PluginCall: one call from the web layer, with its JSON data, which the
// plugin method resolves with data or rejects with a message for the caller to read.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** A value that is not a string reads as the default. */
    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /**
     * The error is ignored here, whereas Capacitor's PluginCall also logs it.
     */
    public void reject(String message, Exception error) {
        reject(message);
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
