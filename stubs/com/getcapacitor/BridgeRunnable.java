// Stand-in for Capacitor's bridge task runnable: kind 1 reloads the page from the current server path.
package com.getcapacitor;

public final class BridgeRunnable implements Runnable {
    public final Bridge bridge;
    public final int kind;

    public BridgeRunnable(Bridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void run() {
        bridge.webView.loadUrl(Bridge.APP_URL);
    }
}
