// Stand-in for Capacitor's InvalidPluginMethodException: the page named a method the plugin lacks.
package com.getcapacitor;

public class G_2 extends Exception {
    public G_2(String message) {
        super(message);
    }
}
