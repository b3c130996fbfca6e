// Stand-in for Capacitor's @CapacitorPlugin (Capacitor's Android library is not served here):
// the name under which the bridge routes the web layer's calls to the plugin.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Required here, since Capacitor's name default is missing, as is its permissions element.
     */
    String name();
}
