/*
 * Drives MainActivity under Robolectric the way the page and the system would. launch builds the
 * activity from a MAIN or VIEW intent. post hands a JSON envelope to the KLineNative listener and
 * then idles the main looper so that queued replies have arrived. call wraps an action in a
 * version-1 envelope whose request_id is the action name. Replies pile up in one Reply per test
 * instance, so last reads the newest one and call spots silence by comparing sizes. Every test
 * runs launch first, after @Before has installed the WebView glue.
 */
package cn.selrirex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin that page messages claim to come from; it has no trailing slash, while the loaded
     * home URL asserted below has one.
     */
    static final String PAGE = "https://service.example";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Never cleared, and it outlives a second launch in the same test, so only growth in size
     * shows that something new arrived.
     */
    SupportLibReflectionUtil.Reply reply = new SupportLibReflectionUtil.Reply();

    /**
     * Runs before every test because the glue's class loader must be in place before launch builds
     * the first WebView and its features are checked.
     */
    @Before
    public void installWebViewGlue() throws Exception {
        SupportLibReflectionUtil.install();
    }

    /**
     * A null link gives ACTION_MAIN, and any other link gives ACTION_VIEW with that URI; setup()
     * drives the activity through create, start and resume before the first assertion.
     */
    void launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Returns false when the current WebView has no KLineNative listener. The idle afterwards runs
     * work the bridge queued on the main looper, so its replies are already in reply.messages when
     * this returns.
     */
    boolean post(String data, boolean mainFrame, String origin) {
        boolean posted = SupportLibReflectionUtil.postMessage(activity.webView, "KLineNative", Uri.parse(origin), mainFrame, data, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return posted;
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been posted back yet, and JSONException if
     * the newest message is not a JSON object.
     */
    JSONObject last() throws JSONException {
        return new JSONObject(reply.messages.get(reply.messages.size() - 1));
    }

    /**
     * params is spliced in as raw text, so it must itself be valid JSON. call("ready", "{}") posts
     * {"version":1,"request_id":"ready","action":"ready","params":{}}. The method returns null
     * when the bridge posts nothing, as for a prompt answered later; otherwise it checks that the
     * newest message echoes the request_id and returns its result object.
     */
    JSONObject call(String action, String params) throws JSONException {
        int before = reply.messages.size();
        post("{\"version\":1,\"request_id\":\"" + action + "\",\"action\":\"" + action + "\",\"params\":" + params + "}", true, PAGE);
        if (reply.messages.size() == before) {
            return null;
        }
        JSONObject response = last();
        assertEquals(action, response.getString("request_id"));
        return response.getJSONObject("result");
    }

    JSONObject ready() throws JSONException {
        return call("ready", "{}");
    }

    /**
     * Error results carry a numeric errno and a string error side by side, and both must match.
     */
    static void assertError(int errno, String error, JSONObject result) throws JSONException {
        assertEquals(errno, result.getInt("errno"));
        assertEquals(error, result.getString("error"));
    }

    /**
     * Minimal request for calling the WebViewClient directly: only the URL and the main-frame flag
     * vary, and every request is a GET with a user gesture and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * After launch the splash shows, home is loaded and the listener is attached. Retry must clear
     * the blocked page and reload home, and open_service must start a browser-selector intent for
     * the www host.
     */
    @Test
    public void launchShowsSplashLoadsHomeAttachesListenerAndErrorPageButtonsWork() {
        launch(null);
        assertEquals(View.VISIBLE, activity.splash.getVisibility());
        assertEquals("https://service.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.bridge.listenerAttached);
        // FALSE rather than null, because null would mean the settings call never reached
        // setAlgorithmicDarkeningAllowed.
        assertEquals(Boolean.FALSE, SupportLibReflectionUtil.algorithmicDarkeningAllowed(activity.webView.getSettings()));
        activity.showBlockedPage();
        // Moving the WebView to about:blank first means the home URL asserted after retry can only
        // come from retry itself.
        activity.webView.loadUrl("about:blank");
        activity.findViewById(R.id.retry).performClick();
        assertFalse(activity.blocked);
        assertEquals(View.GONE, activity.errorPage.getVisibility());
        assertEquals("https://service.example/", shadowOf(activity.webView).getLastLoadedUrl());
        activity.findViewById(R.id.open_service).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.service.example/", browser.getDataString());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    /**
     * A cold-start link waits and is delivered once, inside the first ready snapshot. A link
     * arriving later comes as a deepLinkReceived event. A rejected link blocks the page without
     * loading anything.
     */
    @Test
    public void deepLinksWaitForReadyThenArriveAsEventsAndBadLinksAreBlocked() throws Exception {
        // The selrirex inning route with id 7 is expected to come out as route kreview with the
        // value under inning_id.
        launch("selrirex://inning?id=7");
        JSONObject pending = ready().getJSONObject("pendingDeepLink");
        assertEquals("kreview", pending.getString("route"));
        assertEquals("7", pending.getJSONObject("params").getString("inning_id"));
        // A second ready reports NULL, so the first ready used up the pending link.
        assertEquals(JSONObject.NULL, ready().get("pendingDeepLink"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/#kreview?inning_id=9")));
        JSONObject event = last();
        assertEquals("deepLinkReceived", event.getString("type"));
        assertEquals("9", event.getJSONObject("detail").getJSONObject("params").getString("inning_id"));

        // The custom-scheme form of kreview is expected to be refused, even though the HTTPS
        // fragment form above was accepted.
        launch("selrirex://kreview?inning_id=9");
        assertTrue(activity.blocked);
        assertEquals(View.VISIBLE, activity.errorPage.getVisibility());
        assertEquals(activity.getString(R.string.blocked_title), activity.errorTitle.getText().toString());
        // Null means the blocked launch never loaded home at all.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * The auth callback link is handled on the spot: no block, no pending deep link, only a toast,
     * whose text is not checked.
     */
    @Test
    public void authCallbackLinkIsConsumedWithAToast() {
        launch("selrirex-auth://callback?transaction_id=abc");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.blocked);
        assertEquals(View.GONE, activity.errorPage.getVisibility());
        assertNull(activity.pendingDeepLink);
    }

    /**
     * Covers the envelope rules (origin, frame, JSON shape, version type, action name, extra
     * params) and the ready snapshot before and after routeChanged and pause.
     */
    @Test
    public void envelopeChecksAndReadySnapshot() throws Exception {
        launch(null);
        // Before ready, any action answers 504 not_ready, and that result has no platform field.
        assertNull(call("getAppInfo", "{}").opt("platform"));
        assertError(504, "not_ready", call("getAppInfo", "{}"));

        // A subframe post and a post from another origin both get no reply at all, so the message
        // count must not change.
        int before = reply.messages.size();
        post("{\"version\":1,\"request_id\":\"x\",\"action\":\"ready\",\"params\":{}}", false, PAGE);
        post("{\"version\":1,\"request_id\":\"x\",\"action\":\"ready\",\"params\":{}}", true, "https://www.service.example");
        assertEquals(before, reply.messages.size());

        // Text that does not parse, and an envelope whose request_id is a number, are both
        // answered with an empty request_id.
        post("not json", true, PAGE);
        assertEquals("", last().optString("request_id"));
        assertError(400, "invalid_request", last().getJSONObject("result"));
        post("{\"version\":1,\"request_id\":42,\"action\":\"ready\",\"params\":{}}", true, PAGE);
        assertEquals("", last().optString("request_id"));
        // version must be the number 1; the string "1" is an invalid request.
        post("{\"version\":\"1\",\"request_id\":\"v\",\"action\":\"ready\",\"params\":{}}", true, PAGE);
        assertError(400, "invalid_request", last().getJSONObject("result"));
        assertError(404, "unknown_action", call("launchMissiles", "{}"));
        // ready accepts no parameters, so any extra key is invalid_params.
        assertError(400, "invalid_params", call("ready", "{\"a\":1}"));

        // Snapshot defaults for a fresh launch: no practice reference, in the foreground, no auth
        // providers and billing unavailable.
        JSONObject snapshot = ready();
        assertEquals(0, snapshot.getInt("errno"));
        assertEquals(JSONObject.NULL, snapshot.get("practiceReference"));
        assertTrue(snapshot.getBoolean("foreground"));
        assertEquals(0, snapshot.getJSONObject("auth").getJSONArray("providers").length());
        assertFalse(snapshot.getJSONObject("billing").getBoolean("available"));

        // routeChanged with flat user_id and inning_id is expected to set practiceReference. The
        // pause that follows must turn the next snapshot's foreground to false.
        call("routeChanged", "{\"user_id\":\"u1\",\"inning_id\":\"i1\"}");
        controller.pause();
        snapshot = ready();
        assertEquals("u1", snapshot.getJSONObject("practiceReference").getString("user_id"));
        assertFalse(snapshot.getBoolean("foreground"));
    }

    /**
     * getDeviceId must be stable across calls. landscape maps to
     * SCREEN_ORIENTATION_SENSOR_LANDSCAPE, and an unknown mode is invalid_orientation.
     */
    @Test
    public void appInfoDeviceIdAndOrientation() throws Exception {
        launch(null);
        ready();
        assertEquals("android", call("getAppInfo", "{}").getString("platform"));
        assertError(400, "invalid_params", call("getAppInfo", "{\"a\":1}"));
        String deviceId = call("getDeviceId", "{}").getString("device_id");
        assertEquals(deviceId, call("getDeviceId", "{}").getString("device_id"));
        assertEquals(0, call("setOrientation", "{\"mode\":\"landscape\"}").getInt("errno"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertError(400, "invalid_orientation", call("setOrientation", "{\"mode\":\"upside\"}"));
    }

    @Test
    public void openExternalAndShareStartBrowserAndChooser() throws Exception {
        launch(null);
        ready();
        assertTrue(call("openExternal", "{\"url\":\"https://www.service.example/help\"}").getBoolean("opened"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.service.example/help", browser.getDataString());
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertError(403, "untrusted_url", call("openExternal", "{\"url\":\"https://evil.example/\"}"));
        assertError(400, "invalid_params", call("openExternal", "{}"));

        assertTrue(call("share", "{\"title\":\"T\",\"url\":\"https://service.example/\"}").getBoolean("opened"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T\n\nhttps://service.example/", send.getStringExtra(Intent.EXTRA_TEXT));
        // share refuses the www host that openExternal accepted, so the two actions check URLs
        // differently.
        assertError(403, "untrusted_url", call("share", "{\"url\":\"https://www.service.example/\"}"));
        assertError(400, "invalid_share_payload", call("share", "{\"title\":\"T\"}"));
        // A text value that is not a string is rejected as invalid_text rather than as a missing
        // payload.
        assertError(400, "invalid_text", call("share", "{\"text\":5}"));
        // With checkActivities(true), starting an activity that nothing resolves throws, and
        // openExternal is expected to report that as 503 browser_unavailable.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertError(503, "browser_unavailable", call("openExternal", "{\"url\":\"https://www.service.example/help\"}"));
    }

    /**
     * The first request gets no immediate reply; its answer comes later with the original
     * request_id. A second request while waiting is 409. A repeated system result posts nothing,
     * and once granted a new request answers at once.
     */
    @Test
    public void notificationPermissionPromptsAnswersOnceAndRefusesWhilePending() throws Exception {
        launch(null);
        ready();
        assertNull(call("requestNotificationPermission", "{}"));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Request code the activity is expected to use for this prompt.
        assertEquals(1001, asked.requestCode);
        assertError(409, "permission_pending", call("requestNotificationPermission", "{}"));

        // The shadow application grants the permission as well as the callback reporting a grant
        // result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        JSONObject answer = last();
        assertEquals("requestNotificationPermission", answer.getString("request_id"));
        assertTrue(answer.getJSONObject("result").getBoolean("granted"));
        // The second result for the same request code must add no message, because the pending
        // request was already answered.
        int before = reply.messages.size();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertEquals(before, reply.messages.size());
        assertTrue(call("requestNotificationPermission", "{}").getBoolean("granted"));
    }

    /**
     * With no push or auth provider set up, valid requests get 503 with a typed body, and
     * malformed ones still get 400.
     */
    @Test
    public void pushAndAuthorizationAnswerUnconfigured() throws Exception {
        launch(null);
        ready();
        JSONObject push = call("getPushToken", "{}");
        assertError(503, "push_unconfigured", push);
        assertFalse(push.getBoolean("available"));
        assertEquals(JSONObject.NULL, push.get("token"));
        assertError(400, "invalid_params", call("getPushToken", "{\"a\":1}"));

        // native_params values must be strings and provider must be a string. A transaction_id
        // containing a dot is auth_invalid, while cancelling an unknown valid id just reports
        // cancelled false.
        assertError(503, "auth_unconfigured", call("authorize", "{\"provider\":\"p\",\"transaction_id\":\"t1\",\"native_params\":{\"a\":\"b\"}}"));
        assertError(400, "auth_invalid", call("authorize", "{\"provider\":\"p\",\"transaction_id\":\"t1\",\"native_params\":{\"a\":1}}"));
        assertError(400, "auth_invalid", call("authorize", "{\"provider\":5,\"transaction_id\":\"t1\",\"native_params\":{}}"));
        assertFalse(call("cancelAuthorization", "{\"transaction_id\":\"t1\"}").getBoolean("cancelled"));
        assertError(400, "auth_invalid", call("cancelAuthorization", "{\"transaction_id\":\"a.b\"}"));
    }

    /**
     * Valid billing requests answer 503 billing_unavailable, and bad ones answer 400
     * billing_invalid. The bad cases are a repeated product id, provider "other", extra keys, and
     * a purchase_id that differs from the accepted one in letter case and version digit. A product
     * id with a dot is accepted.
     */
    @Test
    public void billingRejectsBadRequestsAndIsUnavailableForGoodOnes() throws Exception {
        launch(null);
        ready();
        assertError(503, "billing_unavailable", call("queryProducts", "{\"provider\":\"google\",\"product_ids\":[\"a\",\"b.c\"]}"));
        assertError(400, "billing_invalid", call("queryProducts", "{\"provider\":\"google\",\"product_ids\":[\"a\",\"a\"]}"));
        assertError(400, "billing_invalid", call("queryProducts", "{\"provider\":\"other\",\"product_ids\":[\"a\"]}"));
        assertError(503, "billing_unavailable", call("purchase", "{\"provider\":\"huawei\",\"product_id\":\"p1\",\"purchase_id\":\"123e4567-e89b-42d3-a456-426614174000\"}"));
        assertError(400, "billing_invalid", call("purchase", "{\"provider\":\"huawei\",\"product_id\":\"p1\",\"purchase_id\":\"123E4567-E89B-12D3-A456-426614174000\"}"));
        assertError(503, "billing_unavailable", call("queryPendingPurchases", "{\"provider\":\"google\"}"));
        assertError(400, "billing_invalid", call("queryPendingPurchases", "{\"provider\":\"google\",\"x\":1}"));
    }

    /**
     * practiceReference is kept in the native_shell preferences, and null clears it. Null mixed
     * with flat ids, or a null inning_id, is invalid; stackDepth 129 is out of range; exit_allowed
     * must be a boolean. Back is sent to the page as backRequested until exit_allowed is true, and
     * then it finishes the activity.
     */
    @Test
    public void routeChangedStoresIdsAndDecidesWhatBackDoes() throws Exception {
        launch(null);
        ready();
        assertEquals(0, call("routeChanged", "{\"route\":\"main\",\"stackDepth\":1,\"practiceReference\":{\"user_id\":\"u\",\"inning_id\":\"i\"}}").getInt("errno"));
        assertEquals("i", activity.getSharedPreferences("native_shell", 0).getString("practice_inning_id", null));
        call("routeChanged", "{\"practiceReference\":null}");
        assertNull(activity.getSharedPreferences("native_shell", 0).getString("practice_user_id", null));
        assertError(400, "invalid_practice_reference", call("routeChanged", "{\"practiceReference\":null,\"user_id\":\"u\"}"));
        assertError(400, "invalid_practice_reference", call("routeChanged", "{\"user_id\":\"u\",\"inning_id\":null}"));
        assertError(400, "invalid_stack_depth", call("routeChanged", "{\"stackDepth\":129,\"practiceReference\":null}"));
        assertError(400, "invalid_params", call("routeChanged", "{\"practiceReference\":null,\"exit_allowed\":\"yes\"}"));

        activity.onBackPressed();
        assertEquals("backRequested", last().getString("type"));
        assertFalse(activity.isFinishing());
        call("routeChanged", "{\"practiceReference\":null,\"exit_allowed\":true}");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each pause and resume sends a lifecycleChanged event whose detail.foreground follows the
     * activity's state.
     */
    @Test
    public void pauseAndResumeSendLifecycleChanged() throws Exception {
        launch(null);
        ready();
        controller.pause();
        assertEquals("lifecycleChanged", last().getString("type"));
        assertFalse(last().getJSONObject("detail").getBoolean("foreground"));
        controller.resume();
        assertTrue(last().getJSONObject("detail").getBoolean("foreground"));
    }

    /**
     * Same-origin main-frame pages load in place, and an APK link under /download/ is handed to
     * another activity. A subframe navigation is overridden without the error page, and a foreign
     * main-frame URL is blocked without starting anything.
     */
    @Test
    public void navigationPolicyAndRendererLoss() throws Exception {
        launch(null);
        NavigationWebViewClient client = (NavigationWebViewClient) shadowOf(activity.webView).getWebViewClient();
        WebView view = activity.webView;
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://service.example/index.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://service.example/welcome.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://service.example/download/app-1.2.apk", true)));
        assertEquals("https://service.example/download/app-1.2.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://service.example/other", false)));
        assertEquals(View.GONE, activity.errorPage.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://evil.example/", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.errorPage.getVisibility());

        // Interception leaves same-origin resources alone (null) and lets the shorter data URL
        // through. The longer data URL and a foreign-host script get a 403 response.
        assertNull(client.shouldInterceptRequest(view, request("https://service.example/app.js", false)));
        assertNull(client.shouldInterceptRequest(view, request("data:image/png;base64,AAAA", false)));
        assertEquals(403, client.shouldInterceptRequest(view, request("data:image/png;base64,AAAAAA", false)).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(view, request("https://cdn.example/app.js", false)).getStatusCode());

        // Losing the renderer must replace both the WebView and the bridge, detach the old
        // listener, attach a new one and leave the page blocked.
        NativeBridge oldBridge = activity.bridge;
        client.onRenderProcessGone(view, null);
        assertNotSame(view, activity.webView);
        assertNotSame(oldBridge, activity.bridge);
        assertFalse(oldBridge.listenerAttached);
        assertTrue(activity.bridge.listenerAttached);
        assertTrue(activity.blocked);
    }

    /**
     * A picked file reaches the callback as a one-element array, and a cancel delivers null. If
     * nothing can handle the chooser intent, the callback gets null at once and onShowFileChooser
     * still returns true.
     */
    @Test
    public void fileChooserResultReachesTheCallbackAndCancelSendsNull() {
        launch(null);
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        BridgeChromeClient chrome = (BridgeChromeClient) shadowOf(activity.webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        // Request code the chooser result is expected to come back under, reused in both
        // onActivityResult calls.
        assertEquals(4101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://files/1");
        activity.onActivityResult(4101, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) answers.get(0));
        chrome.onShowFileChooser(activity.webView, callback, null);
        activity.onActivityResult(4101, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        // A third answer without any onActivityResult shows that the chooser nothing resolves
        // answered at once.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }
}
