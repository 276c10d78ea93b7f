/*
 * Shows the terms and conditions page in an in-app WebView with JavaScript turned on, plus a back
 * button that closes the screen.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class TermsActivity extends AppCompatActivity {

    WebView webview;
    RelativeLayout navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        webview = findViewById(R.id.webview);
        navigationBack = findViewById(R.id.navigation_back);
        navigationBack.setOnClickListener(v -> {
            onBackPressed();
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser app.
        webview.setWebViewClient(new WebViewClient());
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webview.loadUrl("https://rentals.example/terms-and-conditions.php");
        webview.requestFocus();
    }
}
