package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.RestClient;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Device;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.BitmapTools;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

public class RootActivity extends Talk4funActivity implements ActionBar.TabListener {

    private static final String TAG = "RootActivity";
    private static final int MINGLE_INDEX = 0;    
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    // Used for updating the tab icon with the number of unread chats.
    private ActionBar.Tab mChatsTab;
    
    private MingleFragment mMingleFragment;
    private ChatsFragment mChatsFragment;
    private ViewPager mViewPager;
    private Device mRegisteredDevice;
    
    private BroadcastReceiver mLogoutRequestReceiver;

    private BroadcastReceiver mFacebookFlushReceiver;

    private AsyncTask<Void, Void, String> mGcmRegistrationTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sizeBucket = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Log.d(TAG, String.format("Physical resolution: %d x %d  Density: %.2f  Size: %s (1=small, 4=xlarge)",
                dm.widthPixels, dm.heightPixels, dm.density, sizeBucket));

        Profile user = SessionState.getInstance().getUser();
        // Each branch that finishes the activity skips the layout and receiver setup below.
        // onDestroy still unregisters the receivers, which stay null in that case.
        if (user == null) {
            // No user logged in.
            Intent goToLogin = new Intent(this, WelcomeActivity.class);
            startActivity(goToLogin);
            finish();    
        }
        else if (getIntent().getBooleanExtra("LogOut", false)) {
            // The password is cleared before clearUser, so no credentials survive the logout in
            // the session state.
            SessionState.getInstance().setPassword(null);
            SessionState.getInstance().clearUser(this);
            
            Intent goToLogin = new Intent(this, WelcomeActivity.class);
            startActivity(goToLogin);
            
            finish();
        }
        else {
            // User is logged in.
            setContentView(R.layout.activity_root);
    
            final ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            
            // Keep references to the fragments; onSearchRequested is forwarded to the mingle fragment.
            // A recreated activity gets its fragments back from the fragment manager, under the
            // tag the pager adapter gave them, and the adapter shows those instead of asking getItem.
            mMingleFragment = (MingleFragment) getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + MINGLE_INDEX);
            if (mMingleFragment == null) {
                mMingleFragment = new MingleFragment();
            }
            mChatsFragment = new ChatsFragment();
            
            mViewPager = (ViewPager) findViewById(R.id.pager);
            // The adapter returns the two fragment instances kept above when it has none of its
            // own yet, so onSearchRequested and the page index refer to the fragments being shown.
            mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    switch(position) {
                        case MINGLE_INDEX: return mMingleFragment;
                        // Any position other than MINGLE_INDEX maps to chats. This matches
                        // getCount of 2 and the order in which the tabs are added below.
                        default: return mChatsFragment;
                    }
                }
                
                @Override
                public int getCount() {
                    return 2;
                }    
            });
            // Keeps the action bar tab in step with swipes. onTabSelected does the reverse by
            // moving the pager.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            });
    
            // Build a chats tab with an initial number of unread messages.
            int unreadCount = SessionState.getInstance().getNumUnreadMessages();
            Drawable chatIcon = BitmapTools.getIconWithBadge(this, R.drawable.ic_tab_chats, unreadCount);            
            actionBar
                .addTab(actionBar
                        .newTab()
                        .setText(getString(R.string.tab_mingle))
                        .setIcon(R.drawable.ic_tab_mingle)
                        .setTabListener(this));
            // The chats tab reference is kept so onUnreadCountChanged can redraw its badge.
            mChatsTab = actionBar
                .newTab()
                .setText(getString(R.string.tab_chats))
                .setIcon(chatIcon)
                .setTabListener(this);
            actionBar.addTab(mChatsTab);
    
            if (savedInstanceState != null) {
                // Set only after a successful server registration. It stays null if registration
                // failed or has not completed yet.
                mRegisteredDevice = (Device) savedInstanceState.getSerializable("RegisteredDevice");
            }
            
            // First ensure that Google Play Services is set up properly.
            if (mRegisteredDevice == null && checkPlayServices()) {
                // Reuse a stored GCM registration ID if there is one; otherwise acquire a new one.
                String gcmRegistrationId = SessionState.getInstance().getGcmRegistrationId();
                if (gcmRegistrationId != null) {
                    Log.d(TAG, "Reusing GCM registration id: " + gcmRegistrationId);
                    registerDevice(gcmRegistrationId);
                }
                else {
                    acquireGcmRegistrationId();
                }
            }
            
            // If requested by the launching intent, go to the chats tab.
            if (getIntent().getBooleanExtra("GoToChats", false)) {
                // Runs after the tabs exist. Selecting the tab goes through onTabSelected, which
                // moves the pager.
                actionBar.selectTab(mChatsTab);
            }
            
            // Listen for log-out requests.
            mLogoutRequestReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Ignores the request if the user has already been cleared, so a repeated
                    // broadcast does not relaunch the logout flow.
                    if (SessionState.getInstance().getUser() != null) {
                        Log.i(TAG, "Received logout request from server. Logging out the user.");
                        goToLoginPage();
                    }
                }
            };
            LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mLogoutRequestReceiver, new IntentFilter(SessionState.LOGOUT_REQUEST_INTENT));
    
            // Log FlushResult.
            mFacebookFlushReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 is logged when the broadcast carries no event count.
                    int numEventsFlushed = intent.getIntExtra("com.facebook.sdk.APP_EVENTS_NUM_EVENTS_FLUSHED", -1);
                    Serializable flushResult = intent.getSerializableExtra("com.facebook.sdk.APP_EVENTS_FLUSH_RESULT");
                    Log.d(TAG, String.format("Facebook SDK flushed %d event(s) with result %s.", numEventsFlushed, flushResult));  
                }
            };
            LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mFacebookFlushReceiver, new IntentFilter("com.facebook.sdk.APP_EVENTS_FLUSHED"));
        }
    }
    
    @Override
    protected void onDestroy() {
        // Stops the GCM registration retries; a recreated activity starts its own.
        if (mGcmRegistrationTask != null) {
            mGcmRegistrationTask.cancel(false);
        }
        LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(mLogoutRequestReceiver);
        LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(mFacebookFlushReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Checked again on every resume because Play Services can be removed or disabled while the
        // activity is in the background. A failure may finish the activity.
        checkPlayServices();
        
        // The suggestion time is stored before the dialog is shown, so the dialog appears at most
        // once per 36 hours even if the user dismisses it.
        if (RestClient.hasReceivedUpdateSuggestion() && hoursSinceLastUpdateSuggestion() > 36) {
            SessionState.getInstance().setTimeOfLastUpdateSuggestion(new Date());
            showUpdateSuggestion();
        }
    }

    private static float hoursSinceLastUpdateSuggestion() {
        Date lastSuggestionTime = SessionState.getInstance().getTimeOfLastUpdateSuggestion();
        // With no recorded suggestion, the age is Long.MAX_VALUE, so the hour count is huge and
        // the 36-hour check in onResume passes on the first suggestion.
        long age = lastSuggestionTime == null ? Long.MAX_VALUE : new Date().getTime() - lastSuggestionTime.getTime();
        // Converts milliseconds to hours as a float, e.g. 129600000 ms / 3600000 = 36.0 hours.
        return age / 3600000f;
    }
    
    private void showUpdateSuggestion() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_message)
            .setNegativeButton(R.string.update_no, null)
            .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.cybetor.telefiket"));
                    startActivity(intent);
                }
            })
            .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved so that a recreated activity keeps its registration and logout can still
        // unregister the device.
        outState.putSerializable("RegisteredDevice", mRegisteredDevice);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.logged_in_root, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {        
        switch (item.getItemId()) {
            case R.id.action_edit_profile:
                startActivity(new Intent(RootActivity.this, EditProfileActivity.class));
                return true;
                
            case R.id.action_buy_credits:
                startActivity(new Intent(RootActivity.this, PurchaseActivity.class));
                return true;
                
            case R.id.action_log_out:
                logOut();
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        // Search is handled by the mingle fragment only while its page is showing. Otherwise the
        // default behaviour applies.
        return mViewPager.getCurrentItem() == MINGLE_INDEX ?
                mMingleFragment.onSearchRequested() : super.onSearchRequested();
    }
    
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // No other action.
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // No other action.
    }

    @Override
    protected void onUnreadCountChanged(int newUnreadCount) {
        super.onUnreadCountChanged(newUnreadCount);
        
        // mChatsTab is null when onCreate took a logout or no-user branch, so no badge is drawn
        // then.
        if (mChatsTab != null) {
            Drawable chatIcon = BitmapTools.getIconWithBadge(this, R.drawable.ic_tab_chats, newUnreadCount);
            mChatsTab.setIcon(chatIcon);
        }
    }
    
    private void logOut() {
        // The server unregister call is needed only for a device that was actually registered.
        if (mRegisteredDevice == null) {
            // No device registration happened. This is possible
            // if Google Play Services were missing. Just log out.
            goToLoginPage();
            return;
        }
        
        // Busy stays on until the callback runs. Both outcomes clear it before going to the login
        // page.
        setBusy(true);
        
        new UserService().unregisterDevice(this, mRegisteredDevice, new ServiceCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "Successfully unregistered device");
                setBusy(false);
                goToLoginPage();
            }

            @Override
            public void onError(ServerException ex) {
                // Just log them out and ignore the unregister failure.
                Log.e(TAG, "Failed to unregistered device", ex);
                setBusy(false);
                goToLoginPage();
            }
        });
    }

    private void goToLoginPage() {
        // Relaunches this activity rather than opening the login screen directly: CLEAR_TOP
        // finishes the activities above it, and the "LogOut" extra makes onCreate clear the
        // password and user before starting WelcomeActivity.
        Intent goToLogin = new Intent(this, RootActivity.class);
        goToLogin.putExtra("LogOut", true);
        goToLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToLogin);
    }

    /**
     * Verifies that Google Play Services is fully functional. If something
     * is not available, the error dialog is shown and this activity
     * is closed.
     *
     * @return True if Google Play Services is functional. False otherwise.
     */
    private boolean checkPlayServices() {
    
        // make sure that Google Play Services is supported and installed.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only SUCCESS returns true. Every other result also finishes the activity, either at once
        // or when the user cancels the error dialog.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                    .getErrorDialog(resultCode, this, 0, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User has hit Cancel on the GooglePlayServicesUtil error dialog.
                            Log.i(TAG, "User canceled Google Play Services installation.");
                            finish();
                        }
                    })
                    .show();
            }
            else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
    }
    
    /**
     * Obtains a GCM registration ID in the background, retrying with a
     * doubling delay on failure until the activity is destroyed, then
     * stores it and registers the device.
     */
    private void acquireGcmRegistrationId() {
        mGcmRegistrationTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                long retryDelay = 2000;
                GoogleCloudMessaging gcm = null;
                // Runs on a background thread. The GCM instance is created only once and is reused
                // across retries.
                while (!isCancelled()) {
                    try {                        
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging.getInstance(RootActivity.this);
                        }
                        String registrationId = gcm.register(GCM_SENDER_ID);
                        Log.d(TAG, String.format("Received GCM Registration ID: %s", registrationId));
                        return registrationId;
                    }
                    catch (IOException e) {
                        Log.e(TAG, "Failed to register for GCM. Will retry.", e);
                        
                        // Wait and then retry.
                        SystemClock.sleep(retryDelay);
                        // The delay doubles after each IOException: 2 s, 4 s, 8 s, and so on. The
                        // loop gives up only when onDestroy cancels the task, which then posts no
                        // result.
                        retryDelay += retryDelay; // double each retry
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // Keep track of this so it can be reused later.
                SessionState.getInstance().setGcmRegistrationId(registrationId);
                registerDevice(registrationId);
            }
        }.execute();
    }

    /**
     * Registers this GCM ID with the server.
     * 
     * @param gcmRegistrationId The GCM Registration ID.
     */
    private void registerDevice(String gcmRegistrationId) {
        new UserService().registerDevice(this, new Device(gcmRegistrationId), new ServiceCallback<Device>() {
            @Override
            public void onSuccess(Device result) {
                Log.i(TAG, "Successfully registered device");
                // logOut only unregisters the device once this is set. Before that, it skips the
                // server call.
                mRegisteredDevice = result;
            }

            @Override
            public void onError(ServerException ex) {
                // Just log the failure and continue on.
                Log.e(TAG, "Failed to register device", ex);
            }
        });
    }
}
