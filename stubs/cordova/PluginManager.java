// Stand-in for Cordova's PluginManager; this app has no Cordova plugins.
package cordova;

public class PluginManager {
}
