/*
 * Shows one web page in a JavaScript-enabled WebView, with an on-screen back control that behaves
 * like the system back button.
 */
package in.net.telneren.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class AboutUsActivity extends AppCompatActivity {

    WebView webview;
    RelativeLayout navigationBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_about_us);

            webview = findViewById(R.id.webview);

            navigationBack = findViewById(R.id.navigation_back);
            navigationBack.setOnClickListener((view) -> onBackPressed());

            // A plain WebViewClient keeps link clicks loading inside this WebView instead of
            // handing them to an external browser.
            webview.setWebViewClient(new WebViewClient());
            WebSettings webSettings = webview.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webview.loadUrl("https://rides.example/about.php");
            webview.requestFocus();

    }

}
