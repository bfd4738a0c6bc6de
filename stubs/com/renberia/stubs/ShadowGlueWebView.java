/*
 * Part of the Chromium WebView stand-in: Robolectric's WebView answers getWebViewClassLoader with
 * null, so androidx.webkit finds no glue. This shadow hands it the class path's loader, where
 * org.chromium.support_lib_glue.SupportLibReflectionUtil stands in for the glue.
 */
package com.renberia.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowGlueWebView.class.getClassLoader();
    }
}
