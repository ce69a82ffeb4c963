// Stand-in for Capacitor's InvalidPluginMethodException: the page named a method the plugin lacks.
package com.getcapacitor;

public class InvalidPluginMethodException extends Exception {
    public InvalidPluginMethodException(String message) {
        super(message);
    }
}
