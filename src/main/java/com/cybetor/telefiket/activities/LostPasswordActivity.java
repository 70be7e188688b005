/*
 * Asks the server to reset the password for an entered email address. onSubmit checks that the
 * address contains '@', turns on the busy state and calls UserService.resetPassword. On success, a
 * dialog confirms the reset, and its OK button returns to LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. On an error, a dialog shows the server's message and the user stays on
 * this screen to try again. Both callbacks turn the busy state off before showing their dialog.
 */
package com.cybetor.telefiket.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;
import com.cybetor.telefiket.uicomponents.UiTools;

public class LostPasswordActivity extends Talk4funActivity
{
    private EditText mEmail;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_lost_password );

        mEmail = (EditText) findViewById( R.id.email );
    }

    /**
     * Runs from the submit button; an invalid address shows an error and sends nothing.
     */
    public void onSubmit( View view )
    {
        if( validateInput() )
        {
            // Final so it can be used inside the callback that follows.
            final String email = mEmail.getText().toString();

            setBusy( true );

            final UserService service = new UserService();
            service.resetPassword( this, email, new ServiceCallback<Void>() {

                @Override
                public void onSuccess( Void result )
                {
                    setBusy( false );

                    AlertDialog.Builder builder = new AlertDialog.Builder( LostPasswordActivity.this );
                    builder.setTitle( getString( R.string.title_activity_lost_password ) );
                    builder.setMessage( getString( R.string.lost_password_success_message ) );
                    // The user is returned to the login screen only when OK is pressed, not when
                    // the dialog is shown.
                    builder.setPositiveButton( R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Return to login activity and
                            // clear all activities above it from the stack
                            // so we don't return here on back.
                            //
                            Intent i = new Intent( LostPasswordActivity.this, LoginActivity.class );
                            i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity( i );
                        }
                    } );
                    builder.create().show();
                }

                @Override
                public void onError( ServerException e )
                {
                    setBusy( false );
                    AlertDialog.Builder builder = new AlertDialog.Builder( LostPasswordActivity.this );
                    builder.setTitle( getString( R.string.dialog_error_title ) );
                    builder.setMessage( e.getLocalizedMessage() );
                    // OK only closes the dialog, so the entered address stays in place for another
                    // attempt.
                    builder.setPositiveButton( R.string.dialog_ok, null );
                    builder.create().show();
                }
            } );
        }
    }

    /**
     * Same rule as in LoginActivity: an address without '@', including an empty one, is rejected
     * and the error is shown.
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
