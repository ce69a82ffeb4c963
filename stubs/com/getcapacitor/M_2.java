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

public class M_2 extends WebViewClient {
    /** The base path: an asset folder when e is true, else a directory. */
    public String a;
    public boolean e;
    private final Context context;

    public M_2(Context context, ServerPath path) {
        this.context = context;
        a = path.path;
        e = path.type == 2;
    }

    public void a() {
        Logger.debug("Serving web files from " + (e ? "assets/" : "") + a);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return serve(request.getUrl());
    }

    public WebResourceResponse serve(Uri url) {
        if (!"localhost".equals(url.getHost())) return null;
        String path = url.getPath() == null ? "/" : url.getPath();
        String last = url.getLastPathSegment();
        if (last == null || !last.contains(".")) path = "/index.html";
        if (path.contains("..")) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        try {
            InputStream body = e ? context.getAssets().open(a + path) : new FileInputStream(new File(a, path));
            String type = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8", body);
        } catch (IOException missing) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
