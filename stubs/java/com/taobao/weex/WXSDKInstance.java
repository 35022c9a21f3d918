/*
 * Stand-in for the Weex SDK (not served): one page. renderByUrl reads the bundle at the URL
 * (file: or http:) off the main thread, then on the main thread hands a plain view to
 * onViewCreated and reports onRenderSuccess; a bundle that can't be read gives
 * onException(instance, "wx_network_error", message). It runs no JavaScript.
 */
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.taobao.weex.common.OnWXScrollListener;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class WXSDKInstance {
    private final Context context;
    private IWXRenderListener renderListener;
    private volatile boolean destroyed;
    private String bundle;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

    /**
     * Ignored here, whereas Weex delivers the page's scroll events to this listener.
     */
    public void registerOnWXScrollListener(OnWXScrollListener listener) {
    }

    /** The text of the bundle the last render read, or null. */
    public String getBundle() {
        return bundle;
    }

    /**
     * pageName, options, jsonInitData and flag are ignored here; Weex uses them to render the
     * page's JavaScript.
     */
    public void renderByUrl(String pageName, final String url, Map<String, Object> options,
                            String jsonInitData, WXRenderStrategy flag) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                String error = null;
                try {
                    text = read(url);
                } catch (IOException e) {
                    error = url + ": " + e;
                }
                final String read = text;
                final String message = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || renderListener == null) {
                            return;
                        }
                        if (read == null) {
                            renderListener.onException(WXSDKInstance.this, "wx_network_error", message);
                            return;
                        }
                        bundle = read;
                        View view = new FrameLayout(context);
                        renderListener.onViewCreated(WXSDKInstance.this, view);
                        // The new view is not laid out yet, so both sizes are 0 here, unlike Weex,
                        // which reports the rendered size.
                        renderListener.onRenderSuccess(WXSDKInstance.this, view.getWidth(), view.getHeight());
                    }
                });
            }
        }, "weex-render").start();
    }

    private static String read(String url) throws IOException {
        InputStream in;
        if (url.startsWith("file://")) {
            in = new FileInputStream(new File(url.substring("file://".length())));
        } else {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.getInputStream();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * The lifecycle calls do nothing here, whereas Weex forwards them to the page's modules and
     * components.
     */
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        destroy();
    }
}
