// Stand-in for Capacitor's PluginLoader: the plugin classes listed in assets/capacitor.plugins.json, if any.
package webview;

import android.content.res.AssetManager;

import com.getcapacitor.PluginLoadException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

public class PluginLoader {
    private final AssetManager assets;

    public PluginLoader(int kind, AssetManager assets) {
        this.assets = assets;
    }

    public ArrayList<Class<?>> load() throws PluginLoadException {
        ArrayList<Class<?>> classes = new ArrayList<>();
        try (InputStream input = assets.open("capacitor.plugins.json")) {
            JSONArray entries = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                classes.add(Class.forName(entries.getJSONObject(i).getString("classpath")));
            }
        } catch (FileNotFoundException none) {
            // No plugin list in assets: only the registered plugins load.
        } catch (Exception error) {
            throw new PluginLoadException("Could not read capacitor.plugins.json", error);
        }
        return classes;
    }
}
