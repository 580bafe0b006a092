/*
 * Shows a fixed agreement page: onCreate applies the phone theme, inflates the layout, makes the
 * back row close the screen, sets a fixed title and loads a bundled HTML asset into a WebView with
 * JavaScript enabled.
 */
package com.syrenor.sphonelibs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrenor.sphonelibs.R;

public class AgreementActivity extends Activity {

    private LinearLayout backLayout;
    private TextView titleText;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.phone_activity_style);
        setContentView(R.layout.phone_activity_agreement);

        backLayout = findViewById(R.id.back_ll);
        backLayout.setOnClickListener(v -> finish());

        titleText = findViewById(R.id.title_tv);
        titleText.setText("《Acme Living人脸信息采集协议》");
        titleText.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.agreement_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        // A default WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/hdl_fv_face_agreement.html");
    }
}
