/*
 * Stand-in for the Chromium WebView's support-library glue, which androidx.webkit loads from the
 * WebView's class loader. It offers WEB_MESSAGE_LISTENER and records the listeners that the app
 * adds, so a test or the example can post the page's messages to them.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class SupportLibReflectionUtil {
    /** The web message listeners of each WebView, by their JavaScript object name. */
    public static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[]{"WEB_MESSAGE_LISTENER"};
                case "createWebView": return provider((WebView) args[0]);
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            synchronized (LISTENERS) {
                Map<String, InvocationHandler> listeners = LISTENERS.computeIfAbsent(view, v -> new ConcurrentHashMap<>());
                // The origin rules in args[1] are ignored; Chromium validates them and delivers
                // only messages from matching origins, while here any message posted to the
                // listener is taken.
                if (method.getName().equals("addWebMessageListener")) listeners.put((String) args[0], (InvocationHandler) args[2]);
                else if (method.getName().equals("removeWebMessageListener")) listeners.remove((String) args[0]);
                else throw new UnsupportedOperationException(method.getName());
            }
            return null;
        };
    }
}
