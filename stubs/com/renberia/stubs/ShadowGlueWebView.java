/*
 * Part of the Chromium WebView stand-in: Robolectric's WebView answers getWebViewClassLoader with
 * null, so androidx.webkit finds no glue. This shadow hands it the class path's loader, where
 * org.chromium.support_lib_glue.SupportLibReflectionUtil stands in for the glue. The file
 * chooser's result is read as WebView reads it: the picked URI, or each URI of a multiple pick.
 */
package com.renberia.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    /**
     * The platform returns the class loader of the installed WebView provider package; this stub
     * returns the test class path's loader.
     */
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowGlueWebView.class.getClassLoader();
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            if (data.getData() != null) return new Uri[]{data.getData()};
            if (data.getClipData() == null) return null;
            Uri[] uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
            return uris;
        }
    }
}
