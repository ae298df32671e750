/*
 * Builds the Custompage865374 screen and drives its WebView through the shadow's WebViewClient,
 * WebChromeClient and download listener. The tests cover link routing by scheme, the retry dialog,
 * refresh, back navigation, geolocation and downloads. The click helper returns
 * shouldOverrideUrlLoading: true means the app took the URL (started an activity or showed a
 * toast), false means the WebView loads it itself. nextStarted pops the next started-activity
 * intent from the shadow application, so each call consumes one.
 */
package com.mivorio.dev455392.app968899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    private static final String PAGE = "file:///android_asset/Custompage865374/index.html";

    private Custompage865374 activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        // setup carries the activity through create, start and resume, so the page has been loaded
        // before any test runs.
        ActivityController<Custompage865374> controller = Robolectric.buildActivity(Custompage865374.class).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
    }

    private boolean click(String url) {
        return client.shouldOverrideUrlLoading(activity.webView, url);
    }

    private Intent nextStarted() {
        return shadowOf((Application) activity.getApplicationContext()).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageWithTitleAndNoUp() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals("Home", activity.getTitle().toString());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(new MivorioActivity.ParentChecker().check(activity, "material"));
    }

    @Test
    public void handsEachLinkKindToItsApp() {
        assertTrue(click("tel:+15550100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The plus sign is percent-encoded in the dial URI: "tel:+15550100" becomes
        // "tel:%2B15550100".
        assertEquals("tel:%2B15550100", dial.getData().toString());

        // Links are handled inside the app, so sms links are converted and viewed outside.
        String[] viewed = {"smsto:+15550100", "mailto:info@example.com", "geo:0,0?q=park", "market://details?id=x", "vnd.youtube:abc"};
        for (String url : viewed) {
            assertTrue(click(url));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The viewed data is the link parsed as it stands, with no rewriting.
            assertEquals(Uri.parse(url), view.getData());
        }
    }

    @Test
    public void webLinksStayInThePageAndOthersOpenOutside() {
        assertFalse(click("https://example.com/page"));
        assertTrue(click("FTP://example.com/file"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("ftp://example.com/file", outside.getDataString());
        // An empty URL is also consumed, so the WebView never tries to load it.
        assertTrue(click(""));
    }

    @Test
    public void appLinkOpensTheNamedScreenOrToasts() {
        assertTrue(click("mivorio://Custompage865374"));
        assertEquals(Custompage865374.class.getName(), nextStarted().getComponent().getClassName());

        assertTrue(click("mivorio://NoSuchScreen"));
        assertEquals(null, nextStarted());
        assertEquals("Failed to open NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPageLoadOffersRetry() {
        // onPageStarted records the main page. An error for another resource (an image here) is
        // ignored, so no dialog appears.
        client.onPageStarted(activity.webView, PAGE, null);
        client.onReceivedError(activity.webView, -2, "offline", "https://other.example/img.png");
        assertEquals(null, ShadowDialog.getLatestDialog());

        // An error for the main page replaces it with about:blank and offers a retry. Clicking the
        // positive button and running the looper reloads the page.
        client.onReceivedError(activity.webView, -2, "offline", PAGE);
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        // Refresh reloads the URL recorded by onPageStarted, not the last URL loaded (about:blank
        // here).
        client.onPageStarted(activity.webView, "https://example.com/a", null);
        activity.webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals("https://example.com/a", web.getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        // Two history entries let the WebView go back once, so Back is consumed by the page and
        // the activity stays open.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory("https://example.com/a");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void geolocationIsRefused() {
        // A one-element array lets the anonymous callback write the answer. It stays null if the
        // callback is never invoked, which also fails the check.
        final Boolean[] answer = new Boolean[1];
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertEquals(Boolean.FALSE, answer[0]);
    }

    @Test
    public void downloadsGoToAViewerApp() {
        // The download's mime type is carried onto the view intent so that an app for that type
        // can open it.
        web.getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent view = nextStarted();
        assertEquals("application/pdf", view.getType());
        assertNotNull(view.getData());
    }
}
