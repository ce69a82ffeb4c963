// Stand-in for Cordova's CordovaPreferences: the <preference> values of config.xml.
package cordova;

import java.util.HashMap;

public class CordovaPreferences {
    private final HashMap<String, String> values = new HashMap<>();

    public void set(String name, String value) {
        // Cordova lowercases names in Locale.ENGLISH; this stub uses the default locale.
        values.put(name.toLowerCase(), value);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = values.get(name.toLowerCase());
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
