package project.gynoculart2d.com;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

/**
 * The "Our website" menu item: loads the address held in the string strWebsiteUrl.
 */
public class WebViewer_Activity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links open inside this view instead of handing the page to a browser.
        webView.setWebViewClient(new WebViewClient());
        // Scripts on the site's pages run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getResources().getString(R.string.strWebsiteUrl));

        ImageView btnHome = (ImageView) findViewById(R.id.txthome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to the screen that opened this one.
                finish();
            }
        });
    }
}
