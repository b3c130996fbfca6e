// Stand-in for Capacitor's JSArray: a JSON array handed back to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Only the no-argument constructor is here, whereas Capacitor's JSArray can also be built from
 * JSON text or a collection.
 */
public class JSArray extends JSONArray {
}
