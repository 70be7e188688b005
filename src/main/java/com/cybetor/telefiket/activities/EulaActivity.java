/*
 * Shows the license text from a raw resource in a WebView, with two button handlers: declining
 * finishes the activity, while accepting opens CreateAccountActivity and leaves this screen on the
 * back stack.
 */
package com.cybetor.telefiket.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

public class EulaActivity extends Talk4funActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eula);

        ((WebView)findViewById(R.id.web_view)).loadUrl("file:///android_res/raw/eula.html");
    }

    public void onDecline(View view) {
        finish();
    }

    public void onAccept(View view) {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }
}
