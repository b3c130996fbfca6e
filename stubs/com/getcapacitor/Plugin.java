// Stand-in for Capacitor's Plugin base class: the bridge gives each plugin the activity as its
// context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    /**
     * Null unless set; Capacitor's Plugin gets the context from its bridge.
     */
    public Context getContext() {
        return context;
    }
}
