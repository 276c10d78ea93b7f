/*
 * Shows the feedback web page for one promotion event inside a WebView, with JavaScript on and the
 * page fitted to screen width, plus a back icon.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class PromotionEventsFeedbackActivity extends AppCompatActivity {
    WebView webview;
    ImageView navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_events_feedback);
        webview = findViewById(R.id.webview);
        navigationBack = findViewById(R.id.navigation_back);

        // The event id comes from the intent extra, with 0 when absent, and is formatted into the
        // page path.
        int promotionEventId = getIntent().getIntExtra("promotionEventId", 0);

        navigationBack.setOnClickListener(view -> onBackPressed());
        // A plain WebViewClient keeps link navigation inside this view.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.loadUrl(String.format("https://bikeshare.example/promotion-events/%d/feedback/", promotionEventId));
        webview.requestFocus();
    }
}
