package prefs;

public final class PrefKeys {
    private PrefKeys() {}

    // Same key as kind + suffix, which the permission history reads directly.
    public static String key(String kind, String suffix) {
        return kind + suffix;
    }
}
