/*
 * Creates an account from the form and then sets up the session as a login would. The input is
 * checked first, then the new profile goes to UserService.createAccount. On success the e-mail and
 * password go into SessionState and a second request fetches the parameters. Only when both
 * requests succeed are the parameters and the user stored and WelcomeActivity opened with "login",
 * which sends a logged-in user on to RootActivity. The busy indicator covers both requests, and
 * either failure hides it and shows the server's message.
 */
package com.cybetor.telefiket.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Parameters;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;
import com.cybetor.telefiket.uicomponents.UiTools;

/**
 * Creates an account with e-mail, password and display name, then goes on as after a login. The
 * rest of the profile is filled in later on EditProfileActivity.
 */
public class CreateAccountActivity extends Talk4funActivity {

    private EditText mEmail;
    private EditText mPassword1;
    private EditText mPassword2;
    private EditText mDisplayName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mEmail = (EditText) findViewById(R.id.email);
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);
        mDisplayName = (EditText) findViewById(R.id.edit_display_name);
    }

    public void onCreateAccount(View view) {
        if (!validateInput())
            return;

        // The e-mail is sent untrimmed, exactly as the regex checked it. The password comes from
        // the first field, which validateInput has already found equal to the second.
        final String email = mEmail.getText().toString();
        final String password = mPassword1.getText().toString();
        Profile account = new Profile();
        account.setEmail(email);
        account.setPassword(password);
        // This is trimmed the same way validateInput trims it, so a name that passed the check is
        // never empty here.
        account.setDisplayName(mDisplayName.getText().toString().trim());

        // The busy indicator stays up across both nested requests. Only the four callback branches
        // below hide it.
        setBusy(true);
        final UserService service = new UserService();
        service.createAccount(this, account, new ServiceCallback<Profile>() {
            @Override
            public void onSuccess(final Profile profile) {
                // The new credentials authenticate the parameters request.
                SessionState.getInstance().setEmail(email);
                SessionState.getInstance().setPassword(password);
                service.getParameters(CreateAccountActivity.this, new ServiceCallback<Parameters>() {
                    @Override
                    public void onSuccess(Parameters parameters) {
                        setBusy(false);
                        SessionState.getInstance().setParameters(parameters);
                        SessionState.getInstance().setUser(CreateAccountActivity.this, profile);

                        Intent i = new Intent(CreateAccountActivity.this, WelcomeActivity.class);
                        i.putExtra("login", true);
                        // With the default launch mode, CLEAR_TOP removes the activities above an
                        // existing WelcomeActivity, this one included. WelcomeActivity is then
                        // created again, so its onCreate sees the "login" extra.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }

                    @Override
                    public void onError(ServerException ex) {
                        setBusy(false);
                        UiTools.showError(CreateAccountActivity.this, ex.getLocalizedMessage());
                    }
                });
            }

            @Override
            public void onError(ServerException ex) {
                setBusy(false);
                UiTools.showError(CreateAccountActivity.this, ex.getLocalizedMessage());
            }
        });
    }

    /**
     * The same rules as EditProfileActivity's, except that a new account needs a password.
     */
    private boolean validateInput() {
        String password1 = mPassword1.getText().toString();
        // The checks run in order and stop at the first failure, so only one error is shown.
        // String.matches must match the whole text.
        if (!mEmail.getText().toString().matches(EditProfileActivity.EMAIL_REGEX)) {
            UiTools.showError(this, R.string.account_invalid_email);
            return false;
        }
        if (!password1.equals(mPassword2.getText().toString())) {
            UiTools.showError(this, R.string.account_passwords_differ);
            return false;
        }
        if (!password1.matches(EditProfileActivity.PASSWORD_REGEX)) {
            UiTools.showError(this, R.string.account_password_too_simple);
            return false;
        }
        // A display name of only spaces is rejected, which matches the trim used when the profile
        // is built.
        if (mDisplayName.getText().toString().trim().length() == 0) {
            UiTools.showError(this, R.string.account_display_name_required);
            return false;
        }
        return true;
    }
}
