/*
 * Shows a single site in a WebView. Pages whose host contains "sitehost." open inside the app, and
 * other addresses are handed to an external browser. The last site page that finished loading is
 * saved through DataSaver and reopened on the next start, with a fixed home page as fallback. A
 * Firebase instance ID token, fetched at start and also pushed later through TokenStorage's
 * observer callback, is put into the WebView's user agent. Network checks before loads, refreshes
 * and resumes either close the activity or show a retry dialog when the device is offline.
 */
package com.telnovio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, CustomSwipeRefreshLayout.CanChildScrollUpCallback, TokenObserver {
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only http or https URLs from the broadcast's "url" extra are loaded; a missing extra
            // or any other scheme is ignored.
            try {
                String url = intent.getStringExtra("url");
                if (isWebUrl(url)) {
                    MainActivity.this.webview.loadUrl(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    ProgressBar progressBar;
    private TokenStorage tokenStorage;
    CustomSwipeRefreshLayout swipe_container;
    WebView webview;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // Registering here pairs with removeObserver in onDestroy, so the shared TokenStorage
        // stops calling this activity once it is destroyed.
        this.tokenStorage = TokenStorage.getInstance();
        this.tokenStorage.registerObserver(this);
        // Notification channels exist only from Android O (API 26); older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("1", "sitehost", NotificationManager.IMPORTANCE_LOW));
        }
        this.webview = findViewById(R.id.webview);
        this.progressBar = findViewById(R.id.progressBar);
        this.webview.getSettings().setJavaScriptEnabled(true);
        this.webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // A site page only shows the progress bar, which onPageFinished hides again.
                if (isSiteUrl(url)) {
                    MainActivity.this.progressBar.setVisibility(View.VISIBLE);
                    return;
                }
                // Pages outside the site are handed to an external browser
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                MainActivity.this.startActivity(intent);
                // goBack returns the WebView to the previous page, so the outside page is not left
                // on screen.
                MainActivity.this.webview.goBack();
            }

            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                if (isSiteUrl(url)) {
                    // Only site pages are saved, so the page restored on the next start is a site
                    // page.
                    DataSaver.getInstance(MainActivity.this).save("last_url", url);
                } else {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.webview.goBack();
                }
                // Both branches end by showing the WebView and hiding the progress bar.
                MainActivity.this.webview.setVisibility(View.VISIBLE);
                MainActivity.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every branch returns true, so the WebView never follows a link on its own: site
                // URLs are loaded explicitly, other URLs go to a browser, and offline taps open
                // the retry dialog instead.
                if (!MainActivity.this.isNetworkAvailable()) {
                    MainActivity.this.showNoConnectionDialog(url);
                    return true;
                } if (isSiteUrl(url)) {
                    MainActivity.this.webview.loadUrl(url);
                } else {
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                }
                return true;
            }
        });
        // The cast holds because save stored the URL string, which Gson reads back as a string.
        String url = (String) DataSaver.getInstance(this).load("last_url");
        // With no saved URL the load yields null, and the fixed home page is used instead.
        if (url == null) {
            url = "http://www.sitehost.example/";
        }
        // When the device is offline at start, the activity shows a toast and closes instead of
        // loading.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.noInternet, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.webview.loadUrl(url);
        }
        // The token fetch is asynchronous; a failed task leaves the default user agent, and a
        // later token still arrives through onTokenChanged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult().getToken();
                if (token != null) {
                    MainActivity.this.setUserAgentString(token);
                }
            }
        });
        this.swipe_container = findViewById(R.id.swipe_container);
        this.swipe_container.setOnRefreshListener(this);
        this.swipe_container.setColorScheme(R.color.colorPrimary);
        // The "reload" extra reloads the page load started above; a valid "url" extra then
        // replaces that page.
        if (getIntent().getBooleanExtra("reload", false)) {
            this.webview.reload();
        }
        String stringExtra = getIntent().getStringExtra("url");
        if (stringExtra != null && !stringExtra.equals("") && isWebUrl(stringExtra)) {
            this.webview.loadUrl(stringExtra);
        }
        // With this callback, pull-to-refresh starts only when the WebView is scrolled to its top,
        // as canSwipeRefreshChildScrollUp reports.
        this.swipe_container.setCanChildScrollUpCallback(this);
        Log.d("MainActivity", "onCreate: activity created");
    }

    /**
     * Retry checks the network again and, if it is still down, opens a fresh copy of this dialog,
     * so the user can retry any number of times; Close just dismisses it.
     */
    public void showNoConnectionDialog(String url) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.noInternet)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isNetworkAvailable()) {
                            showNoConnectionDialog(url);
                        } else {
                            webview.loadUrl(url);
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the current page, or closes the activity when offline.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.noInternet, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            this.webview.reload();
        }
        // The receiver is live only while the activity is resumed, because onPause unregisters it,
        // and it accepts only senders that hold the named permission.
        registerReceiver(this.broadcastReceiver, new IntentFilter("NOTIF_URL_CHANGE"), "com.telnovio.android.permission.NOTIF_URL_CHANGE", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (this.webview.canGoBack()) {
            this.webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean isSiteUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.contains("sitehost.");
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setUserAgentString(String token) {
        // The whole user agent is replaced, so pages see "Android;GCMTOKEN:" followed by the token
        // instead of the WebView's default string.
        this.webview.getSettings().setUserAgentString("Android;GCMTOKEN:" + token);
        Log.d("MainActivity", "setUserAgentString: user agent updated");
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; page loading progress is shown by the progress bar
        // instead.
        this.swipe_container.setRefreshing(false);
        if (!isNetworkAvailable()) {
            showNoConnectionDialog(this.webview.getUrl());
        } else {
            this.webview.reload();
        }
    }

    @Override
    public void onTokenChanged(final String token) {
        // Observers may be called from any thread, and WebView settings are changed on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.setUserAgentString(token);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.tokenStorage.removeObserver(this);
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // Returns true while the page is scrolled down, so an upward swipe scrolls the page
        // instead of starting a refresh.
        return this.webview.getScrollY() > 0;
    }
}
