/*
 * Shows a single wallet WebView limited to one HTTPS origin, or a connection panel when no usable
 * origin is available or the WebView cannot run. onCreate takes the origin from the build constant
 * first and from saved preferences second, then either shows the panel or calls openWallet. The
 * panel's button stores the chosen origin and reopens the wallet. The fields origin, web, alert,
 * lastPage and pendingAccountLink are shared by the activity methods and the nested WalletClient.
 * WalletClient blocks main-frame navigation away from customer pages and turns load failures into
 * one banner, or back into the panel. Activation and reset deep links wait in pendingAccountLink
 * until a WebView exists to load them.
 */
package com.miritra.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;

public final class MainActivity extends Activity {

    /**
     * Root container whose children are fully replaced each time openWallet or showConnectionPanel
     * runs.
     */
    private FrameLayout screen;
    private WebView web;
    /**
     * The error banner currently on screen, or null. showError adds a banner only while this is
     * null, so at most one banner shows at a time.
     */
    private View alert;
    private Uri origin;
    /**
     * Address of the last customer page that finished loading, never one carrying a token
     * fragment. It is the fallback load target and is cleared when the origin changes, so a page
     * from the old origin is not reopened.
     */
    private String lastPage;
    /**
     * Deep link waiting for a WebView. It is set to null as soon as it has been loaded, so it is
     * used only once.
     */
    private Uri pendingAccountLink;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        screen = new FrameLayout(this);
        screen.setBackgroundColor(Color.rgb(17, 26, 49));
        // Pads the root so content stays clear of the system bars, keyboard and display cutout.
        // API 30 and later use typed Insets; older versions use the system-window values. The
        // insets are returned without being consumed.
        screen.setOnApplyWindowInsetsListener((v, insets) -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                v.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(screen);
        // Asks for insets again now that the root is the content view, so the listener runs.
        screen.requestApplyInsets();
        // A parsable build constant takes priority. The stored preference is consulted only when
        // the constant gives null.
        origin = parseOrigin(BuildConfig.MIRITRA_BASE_URL);
        if(origin == null)
            origin = parseOrigin(getPreferences(MODE_PRIVATE).getString("origin", ""));
        // Called after the origin is settled, because accountLink returns null while origin is
        // null. A recreated activity restores its history instead of reloading the link.
        pendingAccountLink = state == null ? accountLink(getIntent()) : null;
        if(origin == null) showConnectionPanel("");
        else openWallet(state);
    }

    /** Accepts only an origin: no path, query, fragment, user info, or non-HTTPS scheme. */
    private Uri parseOrigin(final String raw) {
        try {
            final URI parsed = new URI(raw.trim());
            if(!"https".equals(parsed.getScheme()) || parsed.getHost() == null ||
                    parsed.getUserInfo() != null || parsed.getFragment() != null ||
                    parsed.getQuery() != null ||
                    (!parsed.getPath().isEmpty() && !"/".equals(parsed.getPath())) ||
                    parsed.getPort() == 0 || parsed.getPort() > 65535) return null;
            // Rebuilding from the raw authority drops any trailing slash, so later code that
            // appends "/" to origin produces the root page.
            return Uri.parse("https://" + parsed.getRawAuthority());
        } catch(final URISyntaxException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Maps an absent port to 443, so an explicit ":443" and no port compare as equal.
     */
    private int httpsPort(final Uri address) {
        return address.getPort() == -1 ? 443 : address.getPort();
    }

    /**
     * Matches on scheme, host (ignoring case) and effective port, and requires no user info and
     * one of five fixed paths. The query and fragment are not checked here. The navigation filter
     * and the lastPage update both rely on this test.
     */
    private boolean customerPage(final Uri address) {
        return "https".equals(address.getScheme()) && address.getUserInfo() == null &&
                origin.getHost().equalsIgnoreCase(address.getHost()) &&
                httpsPort(origin) == httpsPort(address) &&
                ("/".equals(address.getPath()) || "".equals(address.getPath()) ||
                        "/wallet/".equals(address.getPath()) ||
                        "/account/".equals(address.getPath()) ||
                        "/wallet/account/".equals(address.getPath()));
    }

    /** Accepts only a same-origin customer activation or password-reset deep link. */
    private Uri accountLink(final Intent intent) {
        final Uri address = intent == null ? null : intent.getData();
        // Requires exactly the /account/ path, no query, and a fragment of "activate/" or "reset/"
        // followed by 24 to 1024 characters from the token set. A fragment such as "reset/"
        // followed by 23 characters is rejected.
        if(origin == null || address == null || !customerPage(address) ||
                !"/account/".equals(address.getPath()) || address.getEncodedQuery() != null ||
                address.getEncodedFragment() == null ||
                !address.getEncodedFragment().matches("(activate|reset)/[A-Za-z0-9_=-]{24,1024}"))
            return null;
        return address;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Uri address = accountLink(intent);
        if(address == null) return;
        pendingAccountLink = address;
        // While the panel is showing, web is null, so openWallet builds a WebView and consumes the
        // pending link itself.
        if(web == null) openWallet(null);
        else {
            web.loadUrl(address.toString());
            pendingAccountLink = null;
        }
    }

    private void openWallet(final Bundle state) {
        final PackageInfo provider = WebView.getCurrentWebViewPackage();
        // Only the major version is checked. A missing provider or an unreadable versionName also
        // shows the panel.
        if(provider == null || provider.versionName == null || !recentWebView(provider.versionName)) {
            showConnectionPanel("Update Android System WebView or Chrome to version 88 or newer, then retry.");
            return;
        }
        // Clears any previous WebView, panel or banner. alert is reset because the banner view was
        // just removed.
        destroyWebView();
        screen.removeAllViews();
        alert = null;
        final ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        web = new WebView(this);
        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // An empty listener, so download requests start nothing.
        web.setDownloadListener((address, agent, disposition, type, size) -> {});
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView; first-party cookies are accepted.
        cookies.setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WalletChrome(progress));
        web.setWebViewClient(new WalletClient());
        screen.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        screen.addView(progress, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(4), Gravity.TOP));
        // Load order: the pending deep link first, then restored history, then lastPage, then the
        // origin root. restoreState returning null falls through to a fresh load.
        if(pendingAccountLink != null) {
            web.loadUrl(pendingAccountLink.toString());
            pendingAccountLink = null;
        } else if(state == null || web.restoreState(state) == null)
            web.loadUrl(lastPage == null ? origin + "/" : lastPage);
    }

    private boolean recentWebView(final String version) {
        try {
            // With a split limit of 2, only the text before the first dot is parsed, so a
            // versionName starting "87." gives 87 and fails. A non-numeric prefix returns false.
            return Integer.parseInt(version.split("\\.", 2)[0]) >= 88;
        } catch(final NumberFormatException ignored) {
            return false;
        }
    }

    private void showConnectionPanel(final String message) {
        // Destroying the WebView leaves web null, so Back and onNewIntent behave as if no wallet
        // is open.
        destroyWebView();
        screen.removeAllViews();
        alert = null;
        final LinearLayout panel = new LinearLayout(this);
        panel.setPadding(dp(25), dp(25), dp(25), dp(25));
        panel.setGravity(Gravity.CENTER);
        panel.setOrientation(LinearLayout.VERTICAL);
        final ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.miritra_icon);
        icon.setContentDescription("MiriTra");
        panel.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
        final TextView title = new TextView(this);
        title.setText("Connect to MiriTra");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        panel.addView(title);
        final TextView detail = new TextView(this);
        detail.setText(message.isEmpty() ? "Enter the HTTPS address of your MiriTra deployment." : message);
        detail.setTextColor(Color.rgb(207, 220, 245));
        detail.setPadding(0, dp(8), 0, dp(12));
        panel.addView(detail);
        final EditText address = new EditText(this);
        // An address field appears only when no build-time URL is set. Otherwise the button just
        // retries the current origin.
        if(BuildConfig.MIRITRA_BASE_URL.isEmpty()) {
            address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            address.setSingleLine(true);
            address.setHint("https://wallet.example.com");
            address.setHintTextColor(Color.LTGRAY);
            address.setTextColor(Color.WHITE);
            if(origin != null) address.setText(origin.toString());
            panel.addView(address, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        final Button connect = new Button(this);
        connect.setText(BuildConfig.MIRITRA_BASE_URL.isEmpty() ? "Connect" : "Try again");
        connect.setOnClickListener(view -> {
            final Uri selected = BuildConfig.MIRITRA_BASE_URL.isEmpty() ?
                    parseOrigin(address.getText().toString()) : origin;
            if(selected == null) {
                detail.setText("Enter an HTTPS origin with no path.");
                return;
            }
            // Only a switch away from an existing, different origin counts as a change, so the
            // first connection keeps its cookies.
            final boolean changed = origin != null && !origin.equals(selected);
            origin = selected;
            if(BuildConfig.MIRITRA_BASE_URL.isEmpty())
                getPreferences(MODE_PRIVATE).edit().putString("origin", origin.toString()).apply();
            if(changed) {
                lastPage = null;
                // Cookie removal is asynchronous. The wallet opens in the callback so the new
                // origin never sees the old origin's session.
                CookieManager.getInstance().removeAllCookies(ignored -> openWallet(null));
            } else openWallet(null);
        });
        panel.addView(connect);
        screen.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private int dp(final int value) {
        // Example: at density 2.75, dp(25) is round(68.75), which is 69 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // Saves WebView history into the bundle that openWallet later passes to restoreState.
        if(web != null) web.saveState(state);
    }

    @Override
    public void onBackPressed() {
        // Back moves through wallet history first and leaves the activity only when there is
        // nothing to go back to.
        if(web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    private void destroyWebView() {
        if(web == null) return;
        // The view is detached before it is destroyed. Setting web to null marks that no wallet is
        // open.
        screen.removeView(web);
        web.stopLoading();
        web.destroy();
        web = null;
    }

    @Override
    protected void onDestroy() {
        destroyWebView();
        super.onDestroy();
    }

    private static final class WalletChrome extends WebChromeClient {
        private final ProgressBar progress;

        WalletChrome(final ProgressBar progress) {
            this.progress = progress;
        }

        @Override
        public void onProgressChanged(final WebView view, final int percent) {
            progress.setProgress(percent);
            // The bar hides once loading reaches 100 percent and reappears on the next progress
            // update below that.
            progress.setVisibility(percent >= 100 ? ProgressBar.GONE : ProgressBar.VISIBLE);
        }
    }

    private final class WalletClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Returning true cancels the load, so main-frame pages outside the customer paths are
            // blocked rather than opened elsewhere. Subframe loads are not filtered here.
            return request.isForMainFrame() && !customerPage(request.getUrl());
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Cancelling aborts the request instead of continuing over the failed certificate.
            handler.cancel();
            showError(view, "MiriTra could not verify the server’s TLS certificate.");
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request,
                final WebResourceError error) {
            // Errors in subresources are ignored; only main-frame failures show the banner.
            if(request.isForMainFrame()) showError(view, "We couldn’t connect to the MiriTra server.");
        }

        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request,
                final WebResourceResponse response) {
            if(request.isForMainFrame()) showError(view, "The MiriTra server returned an error.");
        }

        @Override
        public void onPageFinished(final WebView view, final String address) {
            /* One-time tokens must never enter retry or recovery state. */
            if(customerPage(Uri.parse(address)) && !address.contains("#reset/") &&
                    !address.contains("#activate/")) lastPage = address;
            // Writes cookies to persistent storage after each page load.
            CookieManager.getInstance().flush();
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            /* Dropping the dead Activity-owned WebView and returning true keeps the app alive. */
            if(web == view) {
                destroyWebView();
                showConnectionPanel("The wallet closed unexpectedly. Reconnect to continue.");
            }
            // A view that is no longer web was already destroyed when it was replaced, so only the
            // current one switches to the panel.
            return true;
        }

        private void showError(final WebView view, final String message) {
            // Posted to the view's thread. The check discards callbacks from a replaced WebView
            // and keeps any banner already shown.
            view.post(() -> {
                if(web != view || alert != null) return;
                final LinearLayout banner = new LinearLayout(MainActivity.this);
                banner.setOrientation(LinearLayout.VERTICAL);
                banner.setBackgroundColor(Color.rgb(17, 26, 49));
                banner.setPadding(dp(20), dp(14), dp(20), dp(14));
                final TextView text = new TextView(MainActivity.this);
                text.setTextColor(Color.WHITE);
                text.setText(message);
                banner.addView(text);
                final Button retry = new Button(MainActivity.this);
                retry.setText("Try again");
                retry.setOnClickListener(b -> {
                    screen.removeView(banner);
                    alert = null;
                    // Reloads the page that failed. If nothing has loaded yet, it falls back to
                    // lastPage or the origin root, as openWallet does.
                    if(view.getUrl() != null) view.reload();
                    else view.loadUrl(lastPage == null ? origin + "/" : lastPage);
                });
                banner.addView(retry);
                if(BuildConfig.MIRITRA_BASE_URL.isEmpty()) {
                    final Button change = new Button(MainActivity.this);
                    change.setText("Change server");
                    // Goes back to the panel with the same message. The panel destroys this
                    // WebView, which also discards the banner.
                    change.setOnClickListener(b -> showConnectionPanel(message));
                    banner.addView(change);
                }
                alert = banner;
                screen.addView(banner, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP));
            });
        }
    }
}
