/*
 * Shows one page in a WebView, with a toolbar refresh action, back-key history navigation and
 * hand-off of non-web links to other apps. onCreate configures the WebView and attaches
 * ChromeClient, which handles storage quota and geolocation prompts, and PageClient, which routes
 * link clicks, tracks loading and offers a retry dialog on errors. The first page comes from an
 * asset named by an intent extra, else from saved state, else from a string resource. pageUrl,
 * isLoading, refreshMenuItem and the pending geolocation callback and origin are shared across
 * these callbacks. A geolocation prompt can park its callback until onRequestPermissionsResult
 * answers it under request code 1.
 */
package com.mivorio.dev455392.app968899;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage865374 extends MivorioActivity {

    /**
     * Last non-blank URL whose load started, set in onPageStarted; the refresh action and the
     * retry dialog reload it, and it stays null until the first page starts.
     */
    private String pageUrl;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants only when every returned entry is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final class ChromeClient extends WebChromeClient {

        /**
         * quota and totalQuota are ignored; for example, an estimated size of 3 MB yields a new
         * quota of 6 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Simply set the new quota to twice the currently estimated database size.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Ends in one of three ways: deny at once when geolocationEnabled is false, allow at once
         * when both location permissions are held, or park the callback and ask the user. The
         * third invoke argument false means the WebView does not retain the decision.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Custompage865374.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                                ContextCompat.checkSelfPermission(Custompage865374.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Otherwise, need to launch this thru the activity
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When neither permission calls for a rationale, the system request is made
                    // directly; if either does, the explanatory dialog is shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage865374.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(Custompage865374.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Custompage865374.this, locationPermissions, 1);
                    }
                    else {
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons and tells them apart by the which
                        // argument.
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage865374.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }

                            }
                        };
                        // Dismissing the dialog without a button also denies, so the page is not
                        // left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage865374.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
                        builder.create().show();

                        return;
                    }
                }
            }
            else {
                // Geolocation is disabled for this screen, so every origin is refused and nothing
                // is retained.
                callback.invoke(origin, false, false);
            }
        }

    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    private final class PageClient extends WebViewClient {
        /**
         * Most recent URL that was loaded or handed to another app; the about:blank branch of
         * handleUrlOverride replays it. It starts empty.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current pageUrl, so errors for any other URL, such
         * as a resource inside the page, are ignored.
         */
        private void showRetryDialog(final WebView view, final String failingUrl) {

            if (pageUrl != null && pageUrl.equals(failingUrl)) {
                // Blanking the page hides the error page; onPageStarted does not store about:blank
                // as pageUrl, so Retry reloads the real page.
                view.loadUrl("about:blank");
                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage865374.this);
                alertBuilder.setTitle("No Internet connection");
                alertBuilder.setMessage("Please check your connection and try again.");
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (pageUrl != null) {
                            view.loadUrl(pageUrl);
                        }
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss(); // pressed cancel
                    }
                });
                alertBuilder.create().show();
            }
        }

        /**
         * Returns true when startActivity did not throw. A zero resource id means the failure
         * stays silent. lastUrl is recorded before the attempt so an about:blank request can
         * replay it.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int toastErrorResId) {
            lastUrl = uri.toString();
            boolean success = true;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e) {
                if (toastErrorResId != 0) {
                    Toast.makeText(getApplicationContext(),
                            toastErrorResId,
                            Toast.LENGTH_SHORT).show();
                }
                success = false;
            }
            return success;
        }

        /**
         * The intent comes from IntentUtils.createIntent with the link's own scheme as default;
         * unlike startIntentWithFallback, a failure always shows a toast.
         */
        private boolean openExternalUri(Uri uri, String defaultScheme) {
            boolean success = true;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, defaultScheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                success = false;
            }
            return success;
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh item's action view and flushes cookies to
         * storage.
         */
        public void onPageFinished(WebView view, String url) {

            isLoading = false;

            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            CookieSyncManager.getInstance().sync();

            // Don't ever show this page
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so refresh and retry still target the real page.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }
            isLoading = true;
            animateRefresh();
        }

        /**
         * Returns true when the app handled the link itself and false when the WebView should load
         * it. The checks run in order, so app URIs, tel, mailto, geo, market and vnd.youtube are
         * always handed off first. Because handleUrlsInternally defaults to true, the asset,
         * about:blank and final branches are reached only when it is false. For example, "sms:123"
         * with the flag true skips the sms branch, is not a web URL, and goes through
         * IntentFactory.convert and openUrl, returning true.
         */
        private boolean handleUrlOverride(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            boolean result = false;
            String uriString = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Custompage865374.this, uri)) {
                    String pageTitle = UriUtils.getDisplayName(uri);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, pageTitle),
                            Toast.LENGTH_SHORT).show();
                }
                // The link counts as handled even when opening failed, so the WebView never tries
                // to load an app URI.
                result = true;
                lastUrl = uri.toString();
            }
            // "tel" opens the dialer
            else if ("tel".equals(scheme)) {
                String tel = UriUtils.getPhoneNumber(uri);
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(tel, 5432), R.string.dialer_not_available);
                result = true;
            }
            // "sms" and "smsto" are handed to another app unless URLs are handled internally
            else if (!handleUrlsInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri targetUri = IntentFactory.buildUri(uri, 5432);
                openExternalUri(targetUri, scheme);
                result = true;
            }
            // "mailto" opens an email client
            else if ("mailto".equals(scheme)) {
                Uri targetUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
                result = true;
            }
            // "geo" opens a map application
            else if ("geo".equals(scheme)) {
                Uri targetUri = IntentFactory.buildUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
                result = true;
            }

            // "market" opens a store application
            else if ("market".equals(scheme)) {
                Uri targetUri = IntentFactory.buildUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
                result = true;
            }
            // "vnd.youtube" opens the YouTube application
            else if ("vnd.youtube".equals(scheme)) {
                Uri targetUri = IntentFactory.buildUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
                result = true;
            }
            else if (handleUrlsInternally) {
                String externalUrl = null;
                Uri externalUri = null;
                boolean handled = false;
                try {
                    if (UriUtils.isWebUrl(uri)) {
                        // Web links are loaded by the WebView itself
                        result = false;
                        lastUrl = uriString;
                        handled = true;
                    }
                    else {
                        externalUri = IntentFactory.convert(uri);
                        externalUrl = externalUri.toString();

                        try {
                            // A missing target app only produces a toast; the link is still
                            // treated as handled.
                            IntentUtils.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        result = true;
                        lastUrl = externalUrl;
                        handled = true;
                    }
                } catch (Exception e) {
                    // Reported below
                }
                // The toast names the converted URI when conversion succeeded and the original
                // otherwise; true is still returned so the WebView does not load the failed link.
                if (!handled) {
                    String text = null;
                    String failedUrl = uriString;
                    if (UriUtils.isWebUrl(uri)) {
                        text = getString(R.string.failed_to_open_url,
                                UriUtils.format(UriUtils.getDisplayName(uri)));
                    } else if (externalUri != null) {
                        text = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri));
                        failedUrl = externalUrl;
                    } else {
                        text = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                    }
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                    result = true;
                    lastUrl = failedUrl;
                }
            }
            // Let the WebView load its own asset folder
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                result = false;
            }
            // "about:blank" replays the last URL
            else if ("about:blank".equalsIgnoreCase(uriString)) {

                // Example: after a tap on a tel: link, a request for about:blank opens the dialer
                // again through handleUrlOverride, while an http lastUrl is simply reloaded in the
                // WebView.
                Uri uriLast = Uri.parse(lastUrl);
                boolean deferToSystem = false;
                if (uriLast != null) {
                    String schemeLast = uriLast.getScheme();
                    deferToSystem = UriUtils.APP_SCHEME.equals(schemeLast)
                            || "tel".equals(schemeLast)
                            || "mailto".equals(schemeLast)
                            || "geo".equals(schemeLast)
                            || "market".equals(schemeLast)
                            || "vnd.youtube".equals(schemeLast)
                            || "sms".equals(schemeLast)
                            || "smsto".equals(schemeLast);
                }
                if (deferToSystem) {
                    // uriLast is non-null here because deferToSystem can only become true inside
                    // the null check.
                    handleUrlOverride(webView, uriLast);
                    result = true;
                }
                else {
                    webView.loadUrl(lastUrl);
                    result = true;
                }
            }
            else {
                // Everything else is left to the WebView and remembered for about:blank replay.
                result = false;
                lastUrl = uriString;
            }
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            boolean result = false;
            // A null or empty URL is swallowed by returning true; passing null on to Uri.parse
            // would throw.
            if (urlString == null || urlString.equals("")) {
                // Unsure of what to do with this info, not much we can do about it
                result = true;
                lastUrl = urlString;
            }
            else {
                Uri uri = Uri.parse(urlString);
                result = handleUrlOverride(webView, uri);
            }
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // API 24 and later take this overload; the routing is the same as for the string
            // overload.
            return handleUrlOverride(webView, webResourceRequest.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads go through showRetryDialog, which filters by pageUrl.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage865374_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    /**
     * -1 means unset; onCreate fills it from ThemeHelper only in that case.
     */
    int configId = -1;

    private int selectedIndex = -1;

    /**
     * When true, non-web links go through IntentFactory.convert instead of the sms and fallback
     * branches of handleUrlOverride.
     */
    private boolean handleUrlsInternally = true;

    /**
     * Set by onPageStarted and onPageFinished; it lets onCreateOptionsMenu start the refresh
     * animation when the menu is built while a page is still loading.
     */
    private boolean isLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives the five zoom-related WebView settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    /**
     * Null until onCreateOptionsMenu runs, which is why animateRefresh and onPageFinished check
     * it.
     */
    MenuItem refreshMenuItem;

    WebView webView;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing,
     * inaccessible or throwing method is silently ignored, and nothing happens before webView is
     * set.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = true;
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            if (grantResults.length > 0) {
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        result = false;
                        break;
                    }
            }
            else
                result = false;
            pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared checker.
        return parentChecker.check(this, "material");
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again.
     */
    protected final void animateRefresh() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with onPause, which pauses the WebView and stops cookie syncing.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (-1 == configId) {
            configId = ThemeHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Custompage865374_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onResume, onPause or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first offered to any app that views its URL and MIME type; without one,
        // the URL is opened through IntentUtils, and a final failure shows a toast.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    try {
                        IntentUtils.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Try for just page first, then for url
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev455392.app968899.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            String assetPath = "file:///android_asset/" + "Custompage865374";

            String url = assetPath + pageName;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // The WebView's own saved history is restored only when no page extra was given.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Custompage865374_webview_content));
        }

        // onDelayedAdLoad repeats this same load into contentAdLayout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started before the menu existed, animateRefresh found no item then, so the
        // action view is expanded here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            animateRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // Loading pageUrl instead of reload() brings back the real page after an error
                    // has blanked the view; reload is used only when no page has started yet.
                    if (pageUrl != null)
                        webView.loadUrl(pageUrl);
                    else
                        webView.reload();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the BACK key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors onResume: pauses the WebView and stops cookie syncing while the activity is in
        // the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConstants.Placement.CONTENT);
    }
}
