// Stand-in for Capacitor's local web server: answers the WebView's requests from assets or a files directory.
package com.getcapacitor;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import logging.Logger;

import server.ServerPath;

public class WebViewLocalServer extends WebViewClient {
    /** The base path: an asset folder when isAsset is true, else a directory. */
    public String basePath;
    public boolean isAsset;
    private final Context context;

    public WebViewLocalServer(Context context, ServerPath path) {
        this.context = context;
        basePath = path.path;
        isAsset = path.type == 2;
    }

    public void hostBasePath() {
        Logger.debug("Serving web files from " + (isAsset ? "assets/" : "") + basePath);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return serve(request.getUrl());
    }

    /**
     * Range headers are ignored and the whole file always comes back with status 200, while
     * Capacitor answers such requests with a 206 partial response.
     */
    public WebResourceResponse serve(Uri url) {
        if (!"localhost".equals(url.getHost())) return null;
        String path = url.getPath() == null ? "/" : url.getPath();
        String last = url.getLastPathSegment();
        if (last == null || !last.contains(".")) path = "/index.html";
        if (path.contains("..")) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        try {
            InputStream body = isAsset ? context.getAssets().open(basePath + path) : new FileInputStream(new File(basePath, path));
            String type = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8", body);
        } catch (IOException missing) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
