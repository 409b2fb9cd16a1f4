/*
 * Robolectric tests that drive MainActivity through its connection panel, the wallet WebView and
 * its error banners, and check the outcome through the views on screen rather than by view ids.
 * Each test either launches with no stored origin, which shows the panel, or calls stored, which
 * writes the origin into the activity's preferences first so the wallet opens directly. The
 * helpers walk the view tree under the content root's first child: shown reads the texts in order,
 * click presses a Button by its label, and connect fills the EditText and presses Connect. WebView
 * callbacks are invoked by hand through the shadow's registered clients, and the main looper is
 * idled before the screen is read wherever a callback's effect may be posted.
 */
package com.miritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stored in preferences without a trailing slash, while every page the wallet loads from it
     * adds one, as in ORIGIN + "/".
     */
    private static final String ORIGIN = "https://wallet.example.com";
    /**
     * accountLinkRule shows that dropping one character, leaving 23, is refused, and
     * accountLinksOpenInTheWallet shows that appending "_=-" is still accepted.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwx"; // 24 characters
    private static final String BAD_ADDRESS = "Enter an HTTPS origin with no path.";
    private static final String CRASHED = "The wallet closed unexpectedly. Reconnect to continue.";

    /**
     * Robolectric's WebView shadow needs a provider package to report, so a version above the 88
     * minimum is installed before each test; webViewOlderThan88ShowsUpdateMessage overrides it.
     */
    @Before
    public void installWebView() {
        webViewVersion("120.0.6099.0");
    }

    @Test
    public void startsOnConnectionPanelWithIcon() {
        final Activity activity = start(null).get();
        // The screen's first child is a group whose first child is the icon, so a non-null
        // drawable means the icon resource was set.
        assertNotNull(((ImageView) ((ViewGroup) screen(activity).getChildAt(0)).getChildAt(0)).getDrawable());
        // The empty string is the EditText, which shown lists because EditText extends TextView.
        assertEquals(List.of("Connect to MiriTra", "Enter the HTTPS address of your MiriTra deployment.", "",
                "Connect"), shown(activity));
        assertNull(web(activity));
    }

    @Test
    public void chosenServerIsStoredAndOpenedAtItsRoot() {
        final Activity activity = start(null).get();
        // An empty address is refused and the panel stays up, so the same EditText can be reused
        // on the next call.
        connect(activity, "");
        assertTrue(shown(activity).contains(BAD_ADDRESS));
        // Surrounding spaces and one trailing slash are accepted: the stored value is the bare
        // origin and the loaded URL is its root.
        connect(activity, "  " + ORIGIN + "/ ");
        assertEquals(ORIGIN + "/", loaded(activity));
        assertEquals(ORIGIN, prefs().getString("origin", null));
        // A second launch in the same test reads the stored origin and skips the panel.
        assertEquals(ORIGIN + "/", loaded(start(null).get()));
    }

    @Test
    public void originParserKeepsOnlyHttpsOrigins() {
        final Activity activity = start(null).get();
        // Refused in turn: plain http, a path, a query, a fragment, user info, port 0 and port
        // 99999, which is above 65535.
        for(final String bad : new String[] {"http://wallet.example.com", "https://wallet.example.com/wallet/",
                "https://wallet.example.com?a=1", "https://wallet.example.com#x", "https://me@wallet.example.com",
                "https://wallet.example.com:0", "https://wallet.example.com:99999"}) {
            connect(activity, bad);
            assertNull(bad, web(activity));
            assertTrue(bad, shown(activity).contains(BAD_ADDRESS));
        }
        // An explicit non-default port is accepted and kept in the loaded URL.
        connect(activity, "https://wallet.example.com:8443");
        assertEquals("https://wallet.example.com:8443/", loaded(activity));
    }

    @Test
    public void walletRunsLockedDownWithProgressBar() {
        final Activity activity = stored().get();
        final WebView web = web(activity);
        final WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() ||
                settings.supportMultipleWindows() || settings.getJavaScriptCanOpenWindowsAutomatically());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        // Only the presence of a download listener is checked, not what it does with a download.
        assertNotNull(shadowOf(web).getDownloadListener());
        // The progress bar is the screen's second child, after the panel or WebView.
        final ProgressBar progress = (ProgressBar) screen(activity).getChildAt(1);
        // At 40 the bar shows 40 and stays visible; at 100 it is hidden with GONE, not INVISIBLE.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void webViewOlderThan88ShowsUpdateMessage() {
        final String update = "Update Android System WebView or Chrome to version 88 or newer, then retry.";
        // A version below 88, a non-numeric name and a null name are each refused without creating
        // a WebView.
        for(final String version : new String[] {"87.0.4280.141", "beta", null}) {
            webViewVersion(version);
            final Activity activity = stored().get();
            assertNull(version, web(activity));
            assertTrue(version, shown(activity).contains(update));
        }
        // A missing provider package is refused the same way.
        ShadowWebView.setCurrentWebViewPackage(null);
        assertTrue(shown(stored().get()).contains(update));
        // A bare "88" with no dotted parts is the lowest accepted version.
        webViewVersion("88");
        assertEquals(ORIGIN + "/", loaded(stored().get()));
    }

    @Test
    public void navigationStaysOnCustomerPages() {
        final WebView web = web(stored().get());
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // Kept in the WebView: an upper-case host, an explicit default port 443, a bare origin
        // with no slash, a query under /wallet/, and /account/.
        for(final String page : new String[] {"https://WALLET.example.com/", "https://wallet.example.com:443/account/",
                "https://wallet.example.com", "https://wallet.example.com/wallet/account/?x=1", ORIGIN + "/wallet/"})
            assertFalse(page, client.shouldOverrideUrlLoading(web, request(page, true)));
        // Overridden: another port, http, user info, a path outside /wallet/ and /account/, a host
        // that only starts with the origin's host, and "/wallet" without its trailing slash.
        for(final String page : new String[] {"https://wallet.example.com:8443/", "http://wallet.example.com/",
                "https://me@wallet.example.com/", "https://wallet.example.com/admin/",
                "https://wallet.example.com.evil.example/", "https://wallet.example.com/wallet"})
            assertTrue(page, client.shouldOverrideUrlLoading(web, request(page, true)));
        // Requests that are not for the main frame are never overridden, even for a foreign host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://evil.example.com/", false)));
    }

    @Test
    public void mainFrameFailureShowsOneBannerThatRetries() {
        final Activity activity = stored().get();
        final WebView web = web(activity);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // A network error and an HTTP error for the same main-frame load must yield a single
        // banner, which the exact three-text list checks.
        client.onReceivedError(web, request(ORIGIN + "/", true), null);
        client.onReceivedHttpError(web, request(ORIGIN + "/", true), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("We couldn’t connect to the MiriTra server.", "Try again", "Change server"),
                shown(activity));
        // Try again reloads the WebView once and removes the banner, leaving no texts on screen.
        click(activity, "Try again");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(List.of(), shown(activity));
    }

    @Test
    public void loadFailureBranches() {
        final Activity activity = stored().get();
        final WebView web = web(activity);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // Failures of sub-resources such as an image leave the screen unchanged.
        client.onReceivedError(web, request(ORIGIN + "/logo.png", false), null);
        client.onReceivedHttpError(web, request(ORIGIN + "/logo.png", false), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), shown(activity));

        final boolean[] cancelled = {false};
        // A null SslError is passed; the handler only records whether cancel was called, so any
        // call to proceed would leave the flag false.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
        final String tls = "MiriTra could not verify the server’s TLS certificate.";
        assertTrue(shown(activity).contains(tls));
        // Change server destroys the WebView and shows the panel, keeping the TLS message and
        // pre-filling the field with the stored origin.
        click(activity, "Change server");
        assertNull(web(activity));
        assertTrue(shown(activity).contains(tls));
        assertEquals(ORIGIN, ((EditText) find(activity, EditText.class)).getText().toString());
    }

    @Test
    public void accountLinksOpenInTheWallet() {
        final String reset = ORIGIN + "/account/#reset/" + TOKEN;
        final ActivityController<MainActivity> controller = stored(reset);
        assertEquals(reset, loaded(controller.get()));
        // Delivered to the running activity through newIntent, which loads the link in the
        // existing WebView.
        final String activate = ORIGIN + "/account/#activate/" + TOKEN + "_=-";
        controller.newIntent(view(activate));
        assertEquals(activate, loaded(controller.get()));

        final Context context = RuntimeEnvironment.getApplication();
        // The manifest's filter resolves account links on any host to MainActivity with
        // singleTask, so a link reuses the running task.
        final List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(
                view("https://any.example.org/account/#reset/" + TOKEN), 0);
        assertEquals(MainActivity.class.getName(), handlers.get(0).activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, handlers.get(0).activityInfo.launchMode);
    }

    @Test
    public void accountLinkRule() {
        final ActivityController<MainActivity> controller = stored();
        // Each refused link falls back to the origin root: a 23-character token, a query before
        // the fragment, the /wallet/ path, another host and a login fragment.
        for(final String link : new String[] {ORIGIN + "/account/#reset/" + TOKEN.substring(1),
                ORIGIN + "/account/?x=1#reset/" + TOKEN, ORIGIN + "/wallet/#reset/" + TOKEN,
                "https://other.example.com/account/#reset/" + TOKEN, ORIGIN + "/account/#login/" + TOKEN}) {
            controller.newIntent(view(link));
            assertEquals(link, ORIGIN + "/", loaded(controller.get()));
        }
        // With the crash panel up and no WebView, an accepted link still gets the wallet rebuilt
        // at that link.
        crash(controller.get());
        final String link = ORIGIN + "/account/#activate/" + TOKEN;
        controller.newIntent(view(link));
        assertEquals(link, loaded(controller.get()));
    }

    @Test
    public void backGoesBackInWalletHistoryFirst() {
        final Activity activity = stored().get();
        // While the WebView can go back, Back steps through its history; only when it cannot does
        // the activity finish.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresHistory() {
        final ActivityController<MainActivity> controller = stored();
        // Recreation must restore the pushed history, so the last entry, /wallet/, is what ends up
        // loaded.
        shadowOf(web(controller.get())).pushEntryToHistory(ORIGIN + "/");
        shadowOf(web(controller.get())).pushEntryToHistory(ORIGIN + "/wallet/");
        controller.recreate();
        assertEquals(ORIGIN + "/wallet/", loaded(controller.get()));
        // With no history to restore, recreation falls back to the origin root.
        final ActivityController<MainActivity> fresh = stored();
        fresh.recreate();
        assertEquals(ORIGIN + "/", loaded(fresh.get()));
        // A launch link is not replayed on recreation: the restored history wins over the intent's
        // reset link.
        final ActivityController<MainActivity> linked = stored(ORIGIN + "/account/#reset/" + TOKEN);
        shadowOf(web(linked.get())).pushEntryToHistory(ORIGIN + "/wallet/");
        linked.recreate();
        assertEquals(ORIGIN + "/wallet/", loaded(linked.get()));
    }

    @Test
    public void crashShowsPanelAndReconnectReopensLastCustomerPage() {
        final Activity activity = stored().get();
        final WebView web = web(activity);
        final WebViewClient client = shadowOf(web).getWebViewClient();
        // Only the /wallet/ page counts as the last customer page: the reset and activate pages
        // and the foreign host are each ignored.
        client.onPageFinished(web, ORIGIN + "/wallet/");
        client.onPageFinished(web, ORIGIN + "/account/#reset/" + TOKEN);
        client.onPageFinished(web, ORIGIN + "/account/#activate/" + TOKEN);
        client.onPageFinished(web, "https://other.example.com/");
        // Returning true reports that the crash was handled; the old WebView is destroyed and
        // replaced by the panel.
        assertTrue(client.onRenderProcessGone(web, null));
        assertNull(web(activity));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shown(activity).contains(CRASHED));
        // Reconnecting reopens the recorded /wallet/ page instead of the root.
        click(activity, "Connect");
        assertEquals(ORIGIN + "/wallet/", loaded(activity));
    }

    @Test
    public void switchingServerClearsCookiesAndLastPage() {
        final CookieManager cookies = CookieManager.getInstance();
        // Connecting to the same origin as before keeps its cookie; switching to another origin
        // clears it and drops the recorded last page, so the new server opens at its root.
        cookies.setCookie(ORIGIN, "session=old");
        final Activity activity = start(null).get();
        connect(activity, ORIGIN);
        assertEquals("session=old", cookies.getCookie(ORIGIN));
        final WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, ORIGIN + "/wallet/");
        crash(activity);
        connect(activity, "https://other.example.com");
        assertNull(cookies.getCookie(ORIGIN));
        assertEquals("https://other.example.com/", loaded(activity));
    }

    private static ActivityController<MainActivity> start(final Intent intent) {
        // setup moves the activity through create, start and resume, so the first screen is built
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Zero or one link is expected; commit writes the origin synchronously before the launch reads
     * it.
     */
    private static ActivityController<MainActivity> stored(final String... link) {
        prefs().edit().putString("origin", ORIGIN).commit();
        return start(link.length == 0 ? null : view(link[0]));
    }

    private static SharedPreferences prefs() {
        // The file name and key "origin" must match what the activity uses, or stored launches
        // would show the panel.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static void webViewVersion(final String versionName) {
        final PackageInfo provider = new PackageInfo();
        // A null versionName is allowed so the update message can be tested for it.
        provider.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    private static Intent view(final String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static ViewGroup screen(final Activity activity) {
        // Every tree walk starts from the content root's first child, the activity's own top-level
        // layout.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(final Activity activity) {
        return (WebView) find(activity, WebView.class);
    }

    private static String loaded(final Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static void crash(final Activity activity) {
        final WebView web = web(activity);
        // Simulates the render process dying, with no detail object.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, null);
    }

    private static View find(final Activity activity, final Class<?> type) {
        // Returns the first match in depth-first order, or null when the screen has none.
        for(final View view : views(screen(activity), new ArrayList<>()))
            if(type.isInstance(view)) return view;
        return null;
    }

    private static List<View> views(final ViewGroup group, final List<View> found) {
        for(int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            found.add(child);
            // WebView is a ViewGroup, but its internal children are skipped so they never appear
            // among the found views.
            if(child instanceof ViewGroup && !(child instanceof WebView)) views((ViewGroup) child, found);
        }
        return found;
    }

    /** The texts of the panel or banner on screen, in order. */
    private static List<String> shown(final Activity activity) {
        // Buttons and the EditText are TextViews too, so their texts are included in tree order.
        final List<String> texts = new ArrayList<>();
        for(final View view : views(screen(activity), new ArrayList<>()))
            if(view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static void click(final Activity activity, final String label) {
        for(final View view : views(screen(activity), new ArrayList<>()))
            if(view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                return;
            }
        // The failure message lists the texts on screen so a wrong panel is visible at a glance.
        throw new AssertionError("no button " + label + " in " + shown(activity));
    }

    private static void connect(final Activity activity, final String address) {
        ((EditText) find(activity, EditText.class)).setText(address);
        click(activity, "Connect");
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest describe a plain GET with no
        // headers, redirect or gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
