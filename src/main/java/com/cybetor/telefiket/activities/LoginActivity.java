/*
 * Signs the user in. The email is checked, the credentials are stored in SessionState, and
 * UserService is called twice in a row: getSelf for the profile, then getParameters. Only when
 * both succeed are the parameters and the profile stored, and WelcomeActivity is started with the
 * "login" extra and FLAG_ACTIVITY_CLEAR_TOP. A failure at either step goes to handleLoginError,
 * which erases the stored password and shows a dialog. When SessionState already holds both an
 * email and a password, onCreate fills them in and logs in right away.
 */
package com.cybetor.telefiket.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Parameters;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;
import com.cybetor.telefiket.uicomponents.UiTools;

public class LoginActivity extends Talk4funActivity
{
    private static final String TAG = "LoginActivity";

    private EditText            mEmail;
    private EditText            mPassword;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_login );

        mEmail = (EditText) findViewById( R.id.edit_email );
        mPassword = (EditText) findViewById( R.id.edit_password );

        // Pressing the keyboard's Go action on the password field logs in, the same as the button.
        mPassword.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                boolean consumed = false;
                if( actionId == EditorInfo.IME_ACTION_GO )
                {
                    onLogin( v );
                    consumed = true;
                }
                return consumed;
            }
        } );

        String email = SessionState.getInstance().getEmail();
        String password = SessionState.getInstance().getPassword();

        // Logs in automatically only when both values are stored. Since a failed login erases the
        // password, a failed attempt does not repeat itself on the next start.
        if( email != null )
        {
            mEmail.setText( email );
            if( password != null )
            {
                mPassword.setText( password );
                // The view argument is not used by onLogin, so null is passed.
                onLogin( null );
            }
        }
    }

    /**
     * Runs when the button is pressed, from the Go action, or automatically from onCreate.
     */
    public void onLogin( View view )
    {
        if( validateInput() )
        {
            // Credentials are saved before the request because the service reads them
            // from SessionState; a failure clears the password again in handleLoginError.
            SessionState.getInstance().setEmail( mEmail.getText().toString() );
            SessionState.getInstance().setPassword( mPassword.getText().toString() );

            // Busy is turned off in each success and error callback.
            setBusy( true );

            final UserService service = new UserService();

            service.getSelf( this, new ServiceCallback<Profile>() {

                @Override
                public void onSuccess( final Profile profile )
                {
                    Log.d( TAG, "onSuccess calling getParameters" );
                    // Parameters are requested only after the profile arrives, and the profile
                    // stays in the closure until both are ready.
                    service.getParameters( LoginActivity.this, new ServiceCallback<Parameters>() {

                        @Override
                        public void onSuccess( Parameters parameters )
                        {
                            // Nothing is written to SessionState until both calls have succeeded.
                            setBusy( false );
                            SessionState.getInstance().setParameters( parameters );
                            SessionState.getInstance().setUser( LoginActivity.this, profile );

                            Intent i = new Intent( LoginActivity.this, WelcomeActivity.class );
                            i.putExtra( "login", true );
                            // Removes any activities above an existing WelcomeActivity in the
                            // stack.
                            i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

                            startActivity( i );
                        }

                        @Override
                        public void onError( ServerException e )
                        {
                            handleLoginError( e );
                        }
                    } );
                }

                @Override
                public void onError( ServerException e )
                {
                    handleLoginError( e );
                }
            } );
        }
    }

    private void handleLoginError( ServerException e )
    {
        Log.e( TAG, "Login failed", e );

        // Login failed so erase the password.
        //
        SessionState.getInstance().setPassword( null );
        setBusy( false );

        String errorMessage = null;
        // A 401 status gets the app's fixed message about bad credentials; any other error shows
        // the exception's own message.
        if( e.getHttpStatusCode() == 401 )
        {
            errorMessage = getString( R.string.login_failed_message );
        }
        else
        {
            errorMessage = e.getLocalizedMessage();
        }
        String title = getString( R.string.login_failed_title );
        AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );
        builder.setMessage( errorMessage ).setTitle( title );
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton( R.string.dialog_ok, null );
        builder.create().show();
    }

    public void onLostPassword( View view )
    {
        Intent i = new Intent( this, LostPasswordActivity.class );
        startActivity( i );
    }

    /**
     * The only check is that the email contains '@'; an empty email fails, and the password is not
     * checked at all.
     */
    private boolean validateInput()
    {
        boolean valid = true;

        String email = mEmail.getText().toString();

        if( email.indexOf( '@' ) == -1 )
        {
            UiTools.showError( this, R.string.login_invalid_email );
            valid = false;
        }
        return valid;
    }

}
