/*
 * Shows the privacy policy page in a WebView with a back button that finishes the activity;
 * immersive mode is applied on creation and applied again each time the window regains focus.
 */
package com.raldetra.print;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.raldetra.print.util.ImmersiveMode;

/**
 * 隐私权政策页面
 * 展示访客可访问的隐私协议网页
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveMode.apply(this);
        setContentView(R.layout.activity_privacy_policy);

        View backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webview_privacy);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://policy.example/privacy-print.html");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or system overlays, so the immersive flags are applied
        // again.
        if (hasFocus) {
            ImmersiveMode.apply(this);
        }
    }
}
