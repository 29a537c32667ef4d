/*
 * Launch screen that asks for privacy consent, then shows a splash ad and moves on to
 * MainActivity. With consent already given, the ad starts after a 900 ms delay. Otherwise a
 * non-cancelable dialog shows the policy: disagree finishes the activity, and agree records
 * consent and starts the ad at once. splashAdStarted and hasNavigated ensure the ad starts and
 * navigation happens at most once each, however many callbacks arrive later.
 */
package com.raldetra.print;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.raldetra.print.ads.SplashAdController;
import com.raldetra.print.util.ImmersiveMode;
import com.raldetra.print.util.PrivacyConsentManager;

/**
 * 启动页面
 * 应用程序的启动界面，处理隐私协议确认并展示开屏广告
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Used only for the delayed ad start; its pending posts are removed in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean splashAdStarted;
    private boolean hasNavigated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersiveMode.apply(this);
        setContentView(R.layout.activity_splash);

        if (PrivacyConsentManager.hasConsent(this)) {
            handler.postDelayed(this::showSplashAd, 900);
        } else {
            showPrivacyDialog();
        }
    }

    private void showPrivacyDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null root because the dialog supplies the container through setView.
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);

        WebView webView = dialogView.findViewById(R.id.webview_privacy);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://policy.example/privacy-print.html");

        // Not cancelable, so back and outside touches cannot dismiss it; the user has to pick one
        // of the two buttons.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        TextView disagree = dialogView.findViewById(R.id.button_disagree);
        TextView agree = dialogView.findViewById(R.id.button_agree);

        // Closes the splash without recording consent, so the dialog appears again on the next
        // launch.
        disagree.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        agree.setOnClickListener(v -> {
            PrivacyConsentManager.grantConsent(this);
            dialog.dismiss();
            showSplashAd();
        });

        // The window background is made transparent so that the dialog layout's own background
        // shows.
        ImmersiveMode.showDialog(dialog, this, d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        });
    }

    private void showSplashAd() {
        if (splashAdStarted || hasNavigated || isFinishing()) {
            return;
        }
        splashAdStarted = true;
        // SplashAdController is given openMainActivity as the action to run once the ad flow ends.
        SplashAdController.show(this,
                findViewById(R.id.splash_ad_container),
                this::openMainActivity);
    }

    /**
     * 打开主活动
     */
    private void openMainActivity() {
        // Guards against the ad flow calling back more than once, or calling back after the
        // activity has started finishing.
        if (hasNavigated || isFinishing()) {
            return;
        }
        hasNavigated = true;
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Passing 0, 0 switches to the main screen without a transition animation.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending delayed ad start, so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Left empty with no call to super, so the back key does nothing on the launch screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ImmersiveMode.apply(this);
        }
    }
}
