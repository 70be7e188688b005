/*
 * Process-wide singleton holding the session: credentials, current user profile, push registration
 * id, server parameters, filter, unread count and last update-suggestion time. Most setters
 * rewrite the whole state to the private file "SessionState" as a map, with Serializable model
 * objects stored as Base64 strings. getInstance restores the state from that file on first use and
 * falls back to an empty state on any failure. Setting or clearing the user may broadcast a local
 * intent and registers or unregisters the device for push messages through UserService. The notify
 * and broadcast methods send local intents through LocalBroadcastManager.
 */
package com.cybetor.telefiket.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.Device;
import com.cybetor.telefiket.model.MingleFilter;
import com.cybetor.telefiket.model.Parameters;
import com.cybetor.telefiket.model.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class SessionState {
    /**
     * Action and extra names for local broadcasts; receivers must register for these exact
     * strings.
     */
    public static final String NEW_MESSAGE_INTENT = "NewMessage";
    public static final String MESSAGE_WAS_READ_INTENT = "MessageWasRead";
    public static final String UNREAD_COUNT_CHANGED_INTENT = "UnreadCountChanged";
    public static final String UNREAD_MESSAGE_COUNT_EXTRA = "UnreadMessageCount";
    public static final String COUNTERPART_USER_ID_EXTRA = "CounterpartUserId";
    public static final String USER_CHANGED_INTENT = "UserChanged";
    public static final String OLD_USER_EXTRA = "OldUser";
    public static final String NEW_USER_EXTRA = "NewUser";
    public static final String LOGOUT_REQUEST_INTENT = "LogoutRequest";

    private static final String TAG = "SessionState";
    private String mEmail;
    private String mPassword;
    private String mGcmRegistrationId;
    private Profile mUser;
    private Device mRegisteredDevice;
    private MingleFilter mMingleFilter;
    private Parameters mParameters;
    private int mNumUnreadMessages;
    private Date mTimeOfLastUpdateSuggestion;

    /**
     * Created on the first getInstance call from the saved file.
     */
    private static SessionState sInstance;

    private SessionState() {
    }

    public static SessionState getInstance() {
        if (sInstance == null) {
            // deserialize always returns a state, never null, so this runs at most once per
            // process.
            sInstance = deserialize();
        }
        return sInstance;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String value) {
        mEmail = value;
        // Every setter rewrites the entire file, not only the changed field.
        serialize();
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String value) {
        mPassword = value;
        serialize();
    }

    public String getGcmRegistrationId() {
        return mGcmRegistrationId;
    }

    public void setGcmRegistrationId(String value) {
        mGcmRegistrationId = value;
        serialize();
        // The id is sent to the server at once only while a user is set; otherwise setUserInternal
        // registers it at the next login.
        if (mUser != null) {
            registerGcmDevice();
        }
    }

    public Date getTimeOfLastUpdateSuggestion() {
        return mTimeOfLastUpdateSuggestion;
    }

    public void setTimeOfLastUpdateSuggestion(Date value) {
        mTimeOfLastUpdateSuggestion = value;
        serialize();
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public void setParameters(Parameters value) {
        mParameters = value;
        serialize();
    }

    public MingleFilter getMingleFilter() {
        return mMingleFilter;
    }

    public void setMingleFilter(MingleFilter value) {
        mMingleFilter = value;
        serialize();
    }

    public Profile getUser() {
        return mUser;
    }

    /**
     * @param user if null, exception is thrown
     */
    public void setUser(Context context, Profile user) {
        // Null is rejected here because clearUser is the way to remove the user.
        if (user == null) {
            throw new IllegalArgumentException("user must not be null");
        }
        setUserInternal(context, user);
    }

    public void clearUser(Context context) {
        setUserInternal(context, null);
    }

    private void setUserInternal(Context context, Profile user) {
        // The previous user is kept to decide below whether a change notice is due.
        Profile oldUser = mUser;
        mUser = user;
        serialize();
        // USER_CHANGED is sent only when one user replaces another; a first login (old null) or a
        // logout (new null) sends nothing.
        if (oldUser != null && user != null) {
            Intent intent = new Intent(USER_CHANGED_INTENT);
            intent.putExtra(OLD_USER_EXTRA, oldUser);
            intent.putExtra(NEW_USER_EXTRA, user);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        serialize();
        // A login registers the device only if a registration id is known, and a logout
        // unregisters only if a registered device is recorded.
        if (user != null && mGcmRegistrationId != null) {
            registerGcmDevice();
        } else if (user == null && mRegisteredDevice != null) {
            unregisterGcmDevice();
        }
    }

    public int getNumUnreadMessages() {
        return mNumUnreadMessages;
    }

    public void notifyNewMessage(String conversationPartnerId) {
        Intent intent = new Intent(NEW_MESSAGE_INTENT);
        intent.putExtra(COUNTERPART_USER_ID_EXTRA, conversationPartnerId);
        LocalBroadcastManager.getInstance(Talk4funApplication.getContext()).sendBroadcast(intent);
    }

    public void notifyUnreadMessageCountChanged(int numUnreadMessages) {
        // serialize does not write this count, so it is not restored after a restart.
        mNumUnreadMessages = numUnreadMessages;
        serialize();
        Intent intent = new Intent(UNREAD_COUNT_CHANGED_INTENT);
        intent.putExtra(UNREAD_MESSAGE_COUNT_EXTRA, numUnreadMessages);
        LocalBroadcastManager.getInstance(Talk4funApplication.getContext()).sendBroadcast(intent);
    }

    public void broadcastLogoutRequest() {
        Intent intent = new Intent(LOGOUT_REQUEST_INTENT);
        LocalBroadcastManager.getInstance(Talk4funApplication.getContext()).sendBroadcast(intent);
    }

    private void serialize() {
        try {
            Context context = Talk4funApplication.getContext();
            HashMap<String, Serializable> dict = new HashMap<>();
            // The app version is stored so deserialize can drop the registration id after an
            // update.
            dict.put("Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            dict.put("Email", mEmail);
            dict.put("Password", mPassword);
            // Model objects go in as Base64 strings. If one fails to read back, only that field
            // becomes null instead of the whole file being lost.
            dict.put("User", serializeToString(mUser));
            dict.put("GcmRegistrationId", mGcmRegistrationId);
            dict.put("TimeOfLastUpdateSuggestion", mTimeOfLastUpdateSuggestion);
            dict.put("Parameters", serializeToString(mParameters));
            dict.put("MingleFilter", serializeToString(mMingleFilter));
            // MODE_PRIVATE replaces the previous file on each write.
            ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput("SessionState", Context.MODE_PRIVATE));
            oos.writeObject(dict);
            oos.close();
        } catch (IOException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Serialization failed", e);
        }
    }

    private static SessionState deserialize() {
        SessionState state;
        try {
            Context context = Talk4funApplication.getContext();
            ObjectInputStream ois = new ObjectInputStream(context.openFileInput("SessionState"));
            HashMap<String, Serializable> dict = (HashMap<String, Serializable>) ois.readObject();
            ois.close();

            state = new SessionState();
            state.mEmail = (String)dict.get("Email");
            state.mPassword = (String)dict.get("Password");
            state.mUser = (Profile)deserializeFromString((String) dict.get("User"));
            state.mTimeOfLastUpdateSuggestion = (Date)dict.get("TimeOfLastUpdateSuggestion");
            state.mParameters = (Parameters)deserializeFromString((String)dict.get("Parameters"));
            state.mMingleFilter = (MingleFilter)deserializeFromString((String)dict.get("MingleFilter"));
            String version = (String)dict.get("Version");
            String myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // If the stored Version is missing, version.equals throws, and the catch below yields
            // an empty state.
            if (version.equals(myVersion) && dict.containsKey("GcmRegistrationId")) {
                // the stored registration id is only kept if the app version is unchanged
                state.mGcmRegistrationId = (String)dict.get("GcmRegistrationId");
            }
        } catch (Exception ex) {
            // Any failure, including a missing file on first run, a cast error or a missing
            // Version, gives a fresh empty state.
            Log.w(TAG, "Deserialization failed", ex);
            state = new SessionState();
        }

        return state;
    }

    /**
     * A null object is written as a serialized null, so it becomes a non-null string that decodes
     * back to null.
     */
    private static String serializeToString(Serializable obj) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(obj);
            objectStream.close();
            // NO_WRAP gives a single line with no breaks, and Base64.DEFAULT in
            // deserializeFromString decodes it.
            return Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Null input gives null; unreadable data is logged and also gives null.
     */
    private static Object deserializeFromString(String input) {
        Object result;
        if (input == null) {
            result = null;
        } else {
            ObjectInputStream objectStream;
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT));
                objectStream = new ObjectInputStream(byteStream);
                result = objectStream.readObject();
                objectStream.close();
            } catch (ClassNotFoundException | IOException e) {
                Log.w(TAG, "Failed to deserialize string", e);
                result = null;
            }
        }
        return result;
    }

    private void registerGcmDevice() {
        UserService userService = new UserService();
        userService.registerDevice(Talk4funApplication.getContext(), new Device(mGcmRegistrationId), new ServiceCallback<Device>() {
            @Override
            public void onSuccess(Device result) {
                Log.i(TAG, "Successfully registered device.");
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to register device", ex);
            }
        });
    }

    private void unregisterGcmDevice() {
        UserService userService = new UserService();
        userService.unregisterDevice(Talk4funApplication.getContext(), mRegisteredDevice, new ServiceCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The recorded device is cleared only on success; after an error it stays set.
                mRegisteredDevice = null;
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to unregister device", ex);
            }
        });
    }
}
