// Stand-in for Capacitor's ServerPath: where the web files come from (1 a files directory, 2 assets).
package server;

public final class ServerPath {
    public final String path;
    public final int type;

    public ServerPath(String path, int type) {
        this.path = path;
        this.type = type;
    }
}
