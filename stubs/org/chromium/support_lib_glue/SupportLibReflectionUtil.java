/*
 * Stand-in for the system WebView provider's support-library glue, a host program this machine
 * lacks. androidx.webkit's WebViewGlueCommunicator loads this class through the WebView class
 * loader and calls createWebViewProviderFactory. The factory reports WEB_MESSAGE_LISTENER and
 * ALGORITHMIC_DARKENING, records the listener that addWebMessageListener registers per WebView
 * (removeWebMessageListener drops it), applies the WebSettings calls of applyDarkening, and lets
 * the host post a page message to a registered listener with a Reply that collects what the bridge
 * posts back. install() makes Robolectric's WebView factory name this class's loader as the WebView
 * class loader, where the glue is looked up.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "ALGORITHMIC_DARKENING"};
    static final Map<WebView, Map<String, InvocationHandler>> listeners = new WeakHashMap<>();
    static final Map<WebSettings, Boolean> algorithmicDarkening = new WeakHashMap<>();

    /** Call under Robolectric before the first WebView feature check. */
    public static void install() throws ReflectiveOperationException {
        Class<?> shadow = Class.forName("org.robolectric.shadows.ShadowWebView");
        Method getFactory = shadow.getDeclaredMethod("getFactory");
        getFactory.setAccessible(true);
        Object original = getFactory.invoke(null);
        Field provider = shadow.getDeclaredField("webViewFactoryProvider");
        provider.setAccessible(true);
        Class<?> type = Class.forName("android.webkit.WebViewFactoryProvider");
        provider.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> "getWebViewClassLoader".equals(method.getName())
                ? SupportLibReflectionUtil.class.getClassLoader()
                : method.invoke(original, args)));
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return FEATURES.clone();
                case "createWebView":
                    return webViewProvider((WebView) args[0]);
                case "getWebkitToCompatConverter":
                    return (InvocationHandler) (converter, convert, settings) -> settingsAdapter((WebSettings) settings[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    static InvocationHandler webViewProvider(WebView view) {
        return (proxy, method, args) -> {
            Map<String, InvocationHandler> registered = listeners.computeIfAbsent(view, key -> new HashMap<>());
            switch (method.getName()) {
                case "addWebMessageListener":
                    registered.put((String) args[0], (InvocationHandler) args[2]);
                    return null;
                case "removeWebMessageListener":
                    registered.remove((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    static InvocationHandler settingsAdapter(WebSettings settings) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "setForceDark":
                    settings.setForceDark((Integer) args[0]);
                    return null;
                case "setAlgorithmicDarkeningAllowed":
                    algorithmicDarkening.put(settings, (Boolean) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /** The last value applyDarkening gave through setAlgorithmicDarkeningAllowed, or null. */
    public static Boolean algorithmicDarkeningAllowed(WebSettings settings) {
        return algorithmicDarkening.get(settings);
    }

    /**
     * Posts data as the page at origin would to the listener registered under name; false when none
     * is registered.
     */
    public static boolean postMessage(WebView view, String name, Uri origin, boolean mainFrame, String data, Reply reply) {
        InvocationHandler listener = listeners.getOrDefault(view, new HashMap<>()).get(name);
        if (listener == null) {
            return false;
        }
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
            .onPostMessage(view, message, origin, mainFrame, reply);
        return true;
    }

    /** The page's reply channel: keeps one peer object and collects every message posted to it. */
    public static final class Reply implements InvocationHandler {
        public final List<String> messages = new ArrayList<>();
        Object peer;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer == null) {
                        peer = ((Callable<?>) args[0]).call();
                    }
                    return peer;
                case "postMessage":
                    messages.add((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }
    }
}
