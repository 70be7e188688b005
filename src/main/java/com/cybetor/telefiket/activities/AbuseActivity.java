/*
 * Collects a free-text complaint about the profile passed in the "user" extra and submits it as an
 * abuse report. onCreate reads that profile and finds the comment field. onSubmit checks that the
 * comment is not blank, builds the report, marks the screen busy and sends it through UserService.
 * The callback clears the busy state, then shows either a confirmation dialog that closes the
 * screen or an error dialog that leaves it open for another try.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.AbuseReport;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

public class AbuseActivity extends Talk4funActivity {
    EditText mComment;
    Profile mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abuse);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The profile being reported; it is kept unchanged and attached to the report in onSubmit.
        mUser = (Profile)getIntent().getSerializableExtra("user");

        mComment = (EditText)findViewById(R.id.comment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the unread indicator menu is added; the Up arrow enabled in onCreate is handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.unread_indicator, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void onSubmit(View view) {

        String comment = mComment.getText().toString();
        // Blank input is rejected before anything is sent: for example "   " trims to length 0, so
        // only the toast appears.
        if (comment.trim().length() == 0)
        {
            Toast.makeText(this, R.string.abuse_comment_required, Toast.LENGTH_LONG).show();
            return;
        }

        AbuseReport report = new AbuseReport();
        report.setAbuser(mUser);
        // The text is read again untrimmed, so leading and trailing spaces are kept; trimming
        // served only the emptiness check.
        report.setComment(mComment.getText().toString());

        // Busy is set before the request starts, and both callback branches reset it so the screen
        // never stays busy.
        setBusy(true);

        new UserService().reportAbuse(this, report, new ServiceCallback<AbuseReport>() {

            public void onSuccess(AbuseReport result) {

                setBusy(false);

                // Both the OK button and cancelling the dialog with back finish the activity, so
                // the screen closes however the confirmation is dismissed.
                new AlertDialog.Builder(AbuseActivity.this)
                        .setTitle(R.string.abuse_confirmation_title)
                        .setMessage(R.string.abuse_confirmation_message)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        })
                        .show();
            }

            public void onError(ServerException ex) {

                setBusy(false);

                // The error dialog has no listener, so the activity stays open with the comment
                // still typed and the user can submit again.
                new AlertDialog.Builder(AbuseActivity.this)
                        .setTitle(R.string.dialog_error_title)
                        .setMessage(ex.getLocalizedMessage())
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }
        });
    }
}
