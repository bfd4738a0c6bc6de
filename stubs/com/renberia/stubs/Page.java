/*
 * Plays the bundled page's side of the "AndroidApp" bridge for tests and the example: posts a
 * message to the listener that the app registered and collects the replies, letting the main
 * looper run as the phone's would meanwhile.
 */
package com.renberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;

public final class Page {
    private Page() {}

    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Posts a message as the page's main frame (or a subframe) would; replies land in the list. */
    public static List<String> post(Activity activity, String message, boolean mainFrame) {
        List<String> replies = new CopyOnWriteArrayList<>();
        Object[] peer = new Object[1];
        InvocationHandler data = (proxy, method, args) -> method.getName().equals("getData") ? message
            : method.getName().equals("getPorts") ? new InvocationHandler[0] : new String[0];
        InvocationHandler reply = (proxy, method, args) -> {
            if (method.getName().equals("getOrCreatePeer")) return peer[0] == null ? peer[0] = ((java.util.concurrent.Callable<?>) args[0]).call() : peer[0];
            if (method.getName().equals("postMessage")) replies.add((String) args[0]);
            return method.getName().equals("getSupportedFeatures") ? new String[0] : null;
        };
        WebView web = web(activity);
        InvocationHandler listener;
        synchronized (SupportLibReflectionUtil.LISTENERS) { listener = SupportLibReflectionUtil.LISTENERS.get(web).get("AndroidApp"); }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
            .onPostMessage(web, data, Uri.parse("https://appassets.androidplatform.net"), mainFrame, reply);
        return replies;
    }

    /** Posts from the main frame and waits for the first reply, the phone's other parts answering meanwhile. */
    public static String ask(Activity activity, String message, Runnable phone) {
        List<String> replies = post(activity, message, true);
        if (!await(replies, 60_000, phone)) throw new AssertionError("no reply to " + message);
        return replies.get(0);
    }

    public static String ask(Activity activity, String message) { return ask(activity, message, () -> {}); }

    /** Runs the main looper, its clock keeping pace with real time, until a reply or the time is up. */
    public static boolean await(List<String> replies, long millis, Runnable phone) {
        long end = System.currentTimeMillis() + millis;
        while (replies.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            phone.run();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return !replies.isEmpty();
    }
}
