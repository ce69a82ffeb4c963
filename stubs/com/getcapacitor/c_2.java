// Stand-in for Capacitor's bridge task runnable: kind 1 reloads the page from the current server path.
package com.getcapacitor;

public final class c_2 implements Runnable {
    public final Bridge bridge;
    public final int kind;

    public c_2(Bridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.k.loadUrl(Bridge.APP_URL);
    }
}
