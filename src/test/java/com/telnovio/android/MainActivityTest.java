/*
 * Drives MainActivity under Robolectric and checks its launch, user agent, pull-to-refresh,
 * offline handling, link routing, page progress, last-page memory, back key and URL broadcasts.
 * Each test builds an activity and reads its webview, progressBar and swipe_container fields.
 * Results are checked through ShadowWebView, ShadowDialog, ShadowToast and the intents the
 * activity starts. Connectivity is toggled by swapping the shadowed active network between the one
 * captured in setUp and null. idle() runs tasks queued on the main looper, so checks made after a
 * broadcast or a button click see their effects.
 */
package com.telnovio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The start page the activity is expected to load when there is no saved page and no usable
     * launch URL.
     */
    private static final String HOME = "http://www.sitehost.example/";
    private ConnectivityManager connectivity;
    /**
     * The network that was active at setUp, kept so setOnline(true) can restore it after it has
     * been set to null.
     */
    private NetworkInfo network;

    @Before
    public void setUp() {
        // DataSaver is a process-wide singleton: forget the page that an earlier test saved
        DataSaver.getInstance(RuntimeEnvironment.getApplication()).save("last_url", null);
        this.connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Captured before any test goes offline, because setOnline(false) replaces the active
        // network with null.
        this.network = this.connectivity.getActiveNetworkInfo();
    }

    private void setOnline(boolean online) {
        // A null active network is what the activity treats as offline in these tests.
        shadowOf(this.connectivity).setActiveNetworkInfo(online ? this.network : null);
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webview);
    }

    private static void idle() {
        // Without this, broadcast deliveries and work posted by clicks could still be pending when
        // the next assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog noConnectionDialog() {
        // Takes the newest dialog Robolectric recorded, so after each retry the freshly opened
        // dialog is the one checked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    private static void retry(AlertDialog dialog) {
        // A retry while offline opens a new dialog, and a retry while online loads the pending
        // page. Idling lets either happen before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertViewStarted(MainActivity activity, String url) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check the
        // browser hand-offs in the order they happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void launchInflatesLayoutCreatesChannelAndLoadsSite() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.webview));
        assertNotNull(activity.findViewById(R.id.progressBar));
        assertNotNull(activity.findViewById(R.id.swipe_container));
        // The channel is looked up by its id "1".
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("1");
        assertEquals("sitehost", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void startPutsPushTokenIntoUserAgent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertFalse(token.isEmpty());
        // The token read from the same FirebaseInstanceId singleton must follow the fixed prefix
        // exactly.
        assertEquals("Android;GCMTOKEN:" + token, activity.webview.getSettings().getUserAgentString());
    }

    @Test
    public void newTokensReachTheActivityUntilItIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TokenStorage.getInstance().SetToken("abc");
        // The new token shows up without idling, so TokenStorage hands it to the activity at once.
        assertEquals("Android;GCMTOKEN:abc", activity.webview.getSettings().getUserAgentString());
        controller.pause().stop().destroy();
        TokenStorage.getInstance().SetToken("def");
        // Idling after destroy lets any posted delivery run, so an unchanged agent shows the
        // destroyed activity no longer takes tokens.
        idle();
        assertEquals("Android;GCMTOKEN:abc", activity.webview.getSettings().getUserAgentString());
    }

    @Test
    public void pullToRefreshReloadsOrOffersRetry() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The listener that SwipeRefreshLayout calls once a pull's spinner has settled
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field.get(activity.swipe_container);
        int reloads = web(activity).getReloadInvocations();
        // Starting with the spinner on lets the next assertion prove that the handler turns it
        // off.
        activity.swipe_container.setRefreshing(true);
        listener.onRefresh();
        assertFalse(activity.swipe_container.isRefreshing());
        // While online, a refresh reloads exactly once, for example from N reloads to N + 1.
        assertEquals(reloads + 1, web(activity).getReloadInvocations());

        setOnline(false);
        listener.onRefresh();
        AlertDialog dialog = noConnectionDialog();
        retry(dialog);
        AlertDialog again = noConnectionDialog();
        // Retrying while still offline shows a new dialog instance rather than re-showing the old
        // one.
        assertNotSame(dialog, again);
        setOnline(true);
        retry(again);
        // Once back online, a retry dismisses the dialog without opening another, and the web
        // view's last loaded URL is still the start page.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertFalse(again.isShowing());
        assertEquals(HOME, web(activity).getLastLoadedUrl());
    }

    @Test
    public void refreshStartsOnlyAtTopOfPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Any offset above zero means the page can scroll up, so the layout must not start a
        // refresh; at offset 0 it may.
        activity.webview.scrollTo(0, 300);
        assertTrue(activity.swipe_container.canChildScrollUp());
        activity.webview.scrollTo(0, 0);
        assertFalse(activity.swipe_container.canChildScrollUp());
    }

    @Test
    public void offlineAtStartOrResumeToastsAndFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is paused first so that going offline is noticed only on resume.
        controller.pause();
        setOnline(false);
        controller.resume();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        // Clearing the toast keeps the first case's toast from satisfying the next check. The
        // network is still offline from the earlier setOnline(false).
        ShadowToast.reset();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksStayOnSiteOrGoToBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = web(activity).getWebViewClient();
        // A link on the site is consumed (true) and loaded in the web view itself.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://www.sitehost.example/a"));
        assertEquals("https://www.sitehost.example/a", web(activity).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(activity.webview, "example.org/x");
        assertViewStarted(activity, "http://example.org/x");
        client.shouldOverrideUrlLoading(activity.webview, "https://example.org/y");
        assertViewStarted(activity, "https://example.org/y");
        // The site's address appearing only in the query does not make the link on-site, so it
        // still leaves the app.
        client.shouldOverrideUrlLoading(activity.webview, "https://example.org/?next=www.sitehost.example/");
        assertViewStarted(activity, "https://example.org/?next=www.sitehost.example/");

        setOnline(false);
        // While offline, an on-site link is still consumed but not loaded, so the last URL stays
        // /a. The no-connection dialog then holds /b until a retry succeeds.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://www.sitehost.example/b"));
        assertEquals("https://www.sitehost.example/a", web(activity).getLastLoadedUrl());
        setOnline(true);
        retry(noConnectionDialog());
        assertEquals("https://www.sitehost.example/b", web(activity).getLastLoadedUrl());
    }

    @Test
    public void pageLoadsShowProgressAndHandOutsidePagesToBrowser() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = web(activity).getWebViewClient();
        client.onPageFinished(activity.webview, HOME);
        // A finished page hides the progress bar and shows the web view.
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        client.onPageStarted(activity.webview, "http://www.sitehost.example/a", null);
        // A new page start shows the progress bar again.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());

        // With history to go back to, an outside page is sent to the browser and the web view
        // steps back. This is checked for both page start and page finish, giving goBack counts of
        // 1 and then 2.
        web(activity).setCanGoBack(true);
        client.onPageStarted(activity.webview, "example.org/x", null);
        assertViewStarted(activity, "http://example.org/x");
        assertEquals(1, web(activity).getGoBackInvocations());
        client.onPageFinished(activity.webview, "https://example.org/y");
        assertViewStarted(activity, "https://example.org/y");
        assertEquals(2, web(activity).getGoBackInvocations());
    }

    @Test
    public void lastSitePageOpensOnNextLaunch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = web(activity).getWebViewClient();
        // Only the on-site page is remembered: the outside page finishing afterwards does not
        // replace it. A fresh activity then opens the remembered page, which setUp clears between
        // tests.
        client.onPageFinished(activity.webview, "http://www.sitehost.example/news");
        client.onPageFinished(activity.webview, "https://example.org/y");
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals("http://www.sitehost.example/news", web(next).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With history, the back key steps back inside the web view and the activity stays open.
        // Without history, it finishes.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static void notifyUrl(Context sender, String url) {
        // The action and the "url" extra are what the activity listens for. Idling delivers the
        // broadcast before the caller checks.
        sender.sendBroadcast(new Intent("NOTIF_URL_CHANGE").putExtra("url", url));
        idle();
    }

    @Test
    public void notificationUrlLoadsWebUrlsWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        notifyUrl(activity, "https://www.sitehost.example/n");
        assertEquals("https://www.sitehost.example/n", web(activity).getLastLoadedUrl());
        // A URL with no scheme, an ftp URL and a missing extra are each ignored; only http and
        // https URLs are loaded.
        for (String ignored : new String[] {"www.sitehost.example/x", "ftp://www.sitehost.example/x", null}) {
            notifyUrl(activity, ignored);
            assertEquals("https://www.sitehost.example/n", web(activity).getLastLoadedUrl());
        }
        // Another installed app can't send it
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The same broadcast sent from another installed package's context is ignored.
        notifyUrl(activity.createPackageContext("org.example.other", 0), "https://example.org/");
        assertEquals("https://www.sitehost.example/n", web(activity).getLastLoadedUrl());
        // After pause, broadcasts no longer load pages, even valid http ones.
        controller.pause();
        notifyUrl(activity, "http://www.sitehost.example/late");
        assertEquals("https://www.sitehost.example/n", web(activity).getLastLoadedUrl());
    }

    @Test
    public void launchIntentLoadsItsUrlAndReloads() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An ftp URL in the launch intent is ignored, so the start page loads with one reload.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.putExtra("url", "ftp://www.sitehost.example/p")).setup().get();
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        assertEquals(1, web(activity).getReloadInvocations());

        // The same intent now carries an https URL and reload=true. That URL loads, and the reload
        // flag adds one reload to the one seen without it, giving 2.
        intent.putExtra("url", "https://www.sitehost.example/p").putExtra("reload", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://www.sitehost.example/p", web(activity).getLastLoadedUrl());
        assertEquals(2, web(activity).getReloadInvocations());
    }
}
