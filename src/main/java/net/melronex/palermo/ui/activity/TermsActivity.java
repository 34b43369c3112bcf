package net.melronex.palermo.ui.activity;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Locale;

import net.melronex.palermo.R;

/**
 * Shows the terms document through a local viewer page: the files from assets/pdfviewer are copied
 * to internal storage and index.html is loaded from there with the remote terms URL as a query
 * parameter.
 */
public class TermsActivity extends AppCompatActivity {

    private String[] assetNames = new String[] { "index.html", "compatibility.js", "pdf.js", "pdf.worker.js" };
    private WebView webView;
    private float scale;
    private String termsUrl = "https://www.vendor.example/app/trapani/gateway.php?cmd=terms"
                                + "&lang=" + Locale.getDefault().getLanguage() + "&app=palermo";

    public void loadPage() {
        try {
            File pageFile = getFileStreamPath(assetNames[0]);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }

            // Example: a 1080x1920 screen at scale 2.0 gives min(1000, 2160) = 1000 for the
            // content size and (int) 55.5 = 55 for the margin.
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            // Content size: the shorter screen side times the current scale, capped at 1000
            int contentSize = Math.min(1000, (int) (Math.min(size.x, size.y) * scale));

            // Page margin: 5% of the content size widened by 10/9
            int pageMargin = (int) (contentSize / 9.0 * 10.0 * 0.05);

            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setNeedInitialFocus(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setWebChromeClient(new WebChromeClient());
            // The terms URL is encoded so that its own '&' and '=' are not read as parameters of
            // the viewer page.
            webView.loadUrl("file://" + pageFile.getAbsolutePath() + "?file=" + URLEncoder.encode(termsUrl, "UTF-8")
                            + "&size=" + contentSize + "&margin=" + pageMargin);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            // Sets the initial zoom in percent so that the content and both margins fit the screen
            // width. For the example above, 100 * 1080 / 1110 = 97.
            webView.setInitialScale(100 * size.x / (contentSize + 2 * pageMargin));
        } catch (IOException ioe) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    public void onCloseClick(View view) {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        try {
            // Copy the bundled PDF viewer files to internal storage
            for (String name : assetNames) {
                // Files already in internal storage are kept as they are; only missing ones are
                // copied. A copy is written aside and renamed when complete, so a failed one is
                // made again on the next start.
                if (!getFileStreamPath(name).exists()) {
                    try (InputStream input = getAssets().open("pdfviewer/" + name);
                         OutputStream output = openFileOutput(name + ".part", MODE_PRIVATE)) {

                        int n;
                        byte[] buffer = new byte[2048];
                        while ((n = input.read(buffer)) > 0) {
                            output.write(buffer, 0, n);
                        }
                    }
                    getFileStreamPath(name + ".part").renameTo(getFileStreamPath(name));
                }
            }

            webView = (WebView) findViewById(R.id.webview);
            // loadPage reads both webView and scale, so both must be set before the first call.
            scale = 2.0f;
            loadPage();
        } catch (IOException ioe) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.w(TermsActivity.class.getName(), "Running low on memory: " + level);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.clearView();
        } else {
            webView.loadUrl("about:blank");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.freeMemory();
        }
        webView.clearHistory();
        webView.clearCache(true); // Remove WebView resource caches

        // A low-memory call reloads at a quarter less than the normal render scale (1.5 for 2.0).
        // The steps do not compound: such a call comes each time the app goes to the background,
        // and the content size would shrink to nothing. On a 1080 px screen the 1000 cap hides it.
        scale = 2.0f * 0.75f;
        loadPage();
    }

}
