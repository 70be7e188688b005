package com.cybetor.telefiket.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

/**
 * The entry for a logged-out user: log in or create an account. A login or a new account comes
 * back here with "login", and then goes on to RootActivity.
 */
public class WelcomeActivity extends Talk4funActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("login", false) && SessionState.getInstance().getUser() != null) {
            startActivity(new Intent(this, RootActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_welcome);
    }

    public void onLogin(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onCreateAccount(View view) {
        startActivity(new Intent(this, EulaActivity.class));
    }
}
