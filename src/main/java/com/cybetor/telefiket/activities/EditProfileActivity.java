/*
 * Lets the signed-in user edit their profile: account fields, a gallery of photos and videos, a
 * recorded audio presentation, and deletion of the account. onCreate wires up the views and fills
 * them from the SessionState user through updateUser, which runs again whenever a USER_CHANGED
 * broadcast arrives. Each media or profile change goes to the server through a UserService call.
 * On success the callback stores the returned or locally adjusted Profile in SessionState and
 * redraws the gallery; on failure it shows the server's message. The menu is rebuilt on every page
 * change, so which actions it offers follows the media item currently shown.
 */
package com.cybetor.telefiket.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.ImageMedia;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.MediaSource;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.AudioPresentationView;
import com.cybetor.telefiket.uicomponents.CityPicker;
import com.cybetor.telefiket.uicomponents.ConfirmDeleteAccountDialog;
import com.cybetor.telefiket.uicomponents.MediaPagerAdapter;
import com.cybetor.telefiket.uicomponents.PagerIndicatorView;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;
import com.cybetor.telefiket.uicomponents.UiTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class EditProfileActivity extends Talk4funActivity implements AudioPresentationView.OnRecordingFinishedListener {
    private static final String TAG = "EditProfileActivity";

    /**
     * Each of these codes is used both as the startActivityForResult request code and, for
     * TAKE_PHOTO and RECORD_VIDEO, as the permission request code. That way
     * onRequestPermissionsResult and onActivityResult can each tell which action to resume.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;
    private static final int RECORD_VIDEO = 3;
    private static final int PICK_VIDEO = 4;

    /**
     * Once the gallery holds this many items (profile picture included), onCreateOptionsMenu drops
     * every add-media action.
     */
    private static final int MAX_NUM_PROFILE_MEDIA = 10;

    static final String EMAIL_REGEX = "[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~]+(\\.[a-zA-Z0-9!#$%&'*+\\-/=?^_`{|}~]+)*@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9]))*";
    /**
     * The lookaheads require at least 8 characters, one digit, one lowercase and one uppercase
     * letter, in any order. For example, "abc12345" fails for lack of an uppercase letter, while
     * "Abc12345" passes.
     */
    static final String PASSWORD_REGEX = "(?=.{8})(?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).*";

    private ViewPager mMediaPager;
    private MediaPagerAdapter mMediaPagerAdapter;
    private TextView mMissingPictureMessage;
    private AudioPresentationView mPresentationRecorder;
    private EditText mEmail;
    private EditText mPassword1;
    private EditText mPassword2;
    private EditText mDisplayName;
    private Spinner mGender, mPreference, mYearOfBirth;
    private CityPicker mCity;
    private Switch mVisibleForMingle;
    private EditText mTextPresentation;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only refreshes the
     * views while this activity exists.
     */
    private BroadcastReceiver mUserChangedBroadcastReceiver;

    /**
     * Temp file for profile picture photos.
     */
    private File mPhotoFile;

    /**
     * Bounds of the year-of-birth spinner, kept so updateUser and onSave can map between a year
     * and a spinner position.
     */
    private int mMinYear, mMaxYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because updateUser, called later in this method, writes into
        // every one of them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        mMediaPager = (ViewPager) findViewById(R.id.media_pager);
        mMissingPictureMessage = (TextView) findViewById(R.id.missing_picture_message);
        mPresentationRecorder = (AudioPresentationView) findViewById(R.id.presentation_recorder);

        mEmail = (EditText) findViewById(R.id.email);
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);
        mDisplayName = (EditText) findViewById(R.id.edit_display_name);
        mGender = (Spinner) findViewById(R.id.gender_spinner);
        mPreference = (Spinner) findViewById(R.id.preference_spinner);
        mCity = (CityPicker) findViewById(R.id.city);
        mYearOfBirth = (Spinner) findViewById(R.id.year_of_birth);
        mVisibleForMingle = (Switch) findViewById(R.id.visible_for_mingle);
        mTextPresentation = (EditText) findViewById(R.id.text_presentation);

        mMediaPagerAdapter = new MediaPagerAdapter(this);
        mMediaPager.setAdapter(mMediaPagerAdapter);
        PagerIndicatorView pagerIndicator = (PagerIndicatorView) findViewById(R.id.page_indicator);
        pagerIndicator.setViewPager(mMediaPager);

        // Rebuilding the menu on each page change is what makes make_profile_picture appear or
        // vanish to match the item now shown.
        pagerIndicator.setOnPageChangeListener(new PagerIndicatorView.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });

        mPresentationRecorder.setRecordable(true);
        mPresentationRecorder.setOnRecordingFinishedListener(this);

        // Capacity 83 is the empty hint plus the 82 years from mMaxYear down to mMinYear
        // inclusive.
        ArrayList<String> years = new ArrayList<>(83);
        // add a hint
        years.add("");
        // add the years
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // With the current year Y, the list runs from Y-18 down to Y-99 in descending order.
        // Position 0 is the empty hint, Y-18 sits at position 1 and Y-99 at position 82.
        mMaxYear = thisYear - 18;
        mMinYear = thisYear - 99;
        for (int i = mMaxYear; i >= mMinYear; i--)
            years.add(Integer.toString(i));
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearOfBirth.setAdapter(yearAdapter);

        // Create the temp file for photos
        mPhotoFile = new File(getCacheDir(), "Talk4funProfilePhoto.jpg");
        try {
            // createNewFile returns false when the file already exists. In that case the
            // permission change is skipped and the existing file is reused.
            if (mPhotoFile.createNewFile()) {
                // Write access is granted to all users, not only the owner, so the camera app
                // launched by onTakePhoto can write the photo into this file.
                if (!mPhotoFile.setWritable(true, false))
                    Log.e(TAG, "Failed to make photo temp file writable");
            }
        } catch (IOException ex) {
            Log.e(TAG, "Failed to create temp photo file.", ex);
        }

        // This fills the views once before the receiver exists; later refreshes come from the
        // broadcast.
        updateUser();

        // When the user is changed, update the UI
        mUserChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUser();
            }
        };
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mUserChangedBroadcastReceiver, new IntentFilter(SessionState.USER_CHANGED_INTENT));
    }

    @Override
    protected void onDestroy() {
        // Must mirror the registration in onCreate, or the local broadcast manager would keep
        // calling into a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserChangedBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Items are removed after inflating rather than added conditionally, so the menu XML holds the
     * full set and these checks only subtract.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);

        if (!canAddMedia()) {
            menu.removeItem(R.id.take_photo);
            menu.removeItem(R.id.record_video);
            menu.removeItem(R.id.upload_photo);
            menu.removeItem(R.id.upload_video);
        }
        // This depends on the current pager position, which is why the page-change listener in
        // onCreate invalidates the menu.
        if (!canSetCurrentMediaAsProfilePicture())
            menu.removeItem(R.id.make_profile_picture);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.take_photo:
                onTakePhoto();
                break;
            case R.id.record_video:
                onRecordVideo();
                break;
            case R.id.upload_photo:
                onUploadPhoto();
                break;
            case R.id.upload_video:
                onUploadVideo();
                break;
            case R.id.make_profile_picture:
                onSetProfilePicture();
                break;
            case R.id.remove_current:
                onRemoveCurrentMedia();
                break;
            default:
                // Any item not handled here, such as the home/up button, goes to the base
                // activity.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, which happens when the request is cancelled, counts as not
        // granted.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // On a grant the original action is simply re-run. Its permission check now passes and it
        // goes on to launch the camera.
        if (requestCode == TAKE_PHOTO && granted)
            onTakePhoto();
        else if (requestCode == RECORD_VIDEO && granted)
            onRecordVideo();
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called by the presentation recorder when a recording ends. It uploads the audio and swaps in
     * the server's copy of the presentation.
     */
    @Override
    public void recordingFinished(Uri audioUri, String contentType) {
        setBusy(true);
        // Upload, and the busy indicator, stay on until exactly one of the two callbacks runs;
        // both clear it first.
        new UserService().uploadAudioPresentation(this, audioUri, contentType, new ServiceCallback<Profile>() {
            @Override
            public void onSuccess(Profile result) {
                setBusy(false);
                // The server's returned Profile replaces the session user, so later reads through
                // SessionState see the new presentation.
                SessionState.getInstance().setUser(EditProfileActivity.this, result);
                mPresentationRecorder.setMedia(result.getPresentation());
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to upload presentation.", ex);
                setBusy(false);
                Toast.makeText(EditProfileActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies every field of the current SessionState user into the views. It runs from onCreate
     * and on each USER_CHANGED broadcast, so unsaved edits in the form are overwritten whenever
     * the user changes.
     */
    private void updateUser() {
        Profile profile = SessionState.getInstance().getUser();

        updateMediaPager(profile);
        mPresentationRecorder.setMedia(profile.getPresentation());
        mEmail.setText(profile.getEmail());
        mDisplayName.setText(profile.getDisplayName());
        mCity.setCity(profile.getCity(), profile.getCountryCode(), profile.getLatitude(), profile.getLongitude());
        mVisibleForMingle.setChecked(profile.isPublicProfile());
        mTextPresentation.setText(profile.getTextPresentation());

        // A missing year, or one outside the spinner's range, selects the empty hint instead of
        // failing.
        if (profile.getYearOfBirth() == null
                || profile.getYearOfBirth() < mMinYear
                || profile.getYearOfBirth() > mMaxYear)
            mYearOfBirth.setSelection(0);
        else
            mYearOfBirth.setSelection(mMaxYear - profile.getYearOfBirth() + 1);

        // Gender positions: 0 is the unset entry, 1 Male, 2 Female. onSave uses the same mapping,
        // and validateInput rejects 0.
        switch (profile.getGender()) {
            case Male:
                mGender.setSelection(1);
                break;
            case Female:
                mGender.setSelection(2);
                break;
            default:
                mGender.setSelection(0);
                break;
        }

        // Preference positions differ from gender ones: 0 Male, 1 Female, 2 Both. Any unlisted
        // value shows as Both.
        switch (profile.getPreference()) {
            case Male:
                mPreference.setSelection(0);
                break;
            case Female:
                mPreference.setSelection(1);
                break;
            case Both:
            default:
                mPreference.setSelection(2);
                break;
        }
    }

    /**
     * The adapter count includes the profile picture, so 9 additional items plus a picture already
     * reach the limit of 10.
     */
    private boolean canAddMedia() {
        return mMediaPagerAdapter.getCount() < MAX_NUM_PROFILE_MEDIA;
    }

    private boolean canRemoveCurrentMedia() {
        // Item 0 is the profile picture when there is one, because updateMediaPager places the
        // picture first.
        return getCurrentMedia() != null && (mMediaPager.getCurrentItem() > 0
                || SessionState.getInstance().getUser().getProfilePicture() == null);
    }

    private boolean canSetCurrentMediaAsProfilePicture() {
        // The profile picture cannot be chosen again, and only images qualify.
        return canRemoveCurrentMedia()
                && getCurrentMedia() instanceof ImageMedia;
    }

    /**
     * Without the CAMERA permission this only requests it; onRequestPermissionsResult calls back
     * here once it is granted.
     */
    private void onTakePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, TAKE_PHOTO);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into mPhotoFile, and onActivityResult reads the photo back from
            // that same file rather than from the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    private void onRecordVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RECORD_VIDEO);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The 30-second limit matches the 30000 ms threshold in checkVideoDurationAndUpload,
            // so videos recorded here never trigger the too-long prompt.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); // seconds
            // A value of 1 asks the capture app for high quality; 0 would ask for low.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, RECORD_VIDEO);
        }
    }

    /**
     * The chosen image's URI arrives in onActivityResult as the result intent's data under
     * PICK_PHOTO.
     */
    private void onUploadPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_PHOTO);
    }

    private void onUploadVideo() {
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
        videoPickerIntent.setType("video/*");
        startActivityForResult(videoPickerIntent, PICK_VIDEO);
    }

    /**
     * This is only reachable through the make_profile_picture item, which onCreateOptionsMenu
     * shows only when canSetCurrentMediaAsProfilePicture holds.
     */
    private void onSetProfilePicture() {
        final Media media = getCurrentMedia();
        setBusy(true);
        new UserService().setProfilePicture(this, media,
                new ServiceCallback<Profile>() {
                    @Override
                    public void onSuccess(Profile updatedProfile) {
                        setBusy(false);
                        SessionState.getInstance().setUser(EditProfileActivity.this, updatedProfile);
                        // Redrawing puts the new profile picture at index 0, so the pager jumps
                        // there to show it.
                        updateMediaPager(updatedProfile);
                        mMediaPager.setCurrentItem(0);
                    }

                    @Override
                    public void onError(ServerException ex) {
                        setBusy(false);
                        Log.e(TAG, "Failed to change profile picture.", ex);
                        Toast.makeText(EditProfileActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void onRemoveCurrentMedia() {
        // The same check as for the menu: the item at index 0 is refused while a profile picture
        // exists.
        if (!canRemoveCurrentMedia()) {
            // can't delete the profile picture
            new AlertDialog.Builder(this)
                    .setMessage(R.string.edit_profile_cant_delete_profile_picture)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        } else {
            final Media mediaToRemove = getCurrentMedia();
            setBusy(true);
            // The server call returns no profile, so on success the local copy is patched instead
            // of replaced.
            new UserService().removeMedia(this, mediaToRemove,
                    new ServiceCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            setBusy(false);
                            Profile profile = SessionState.getInstance().getUser();

                            // Remove the media from the local profile
                            ArrayList<Media> newMedia = new ArrayList<Media>(profile.getAdditionalMedia().length - 1);
                            for (Media m : profile.getAdditionalMedia())
                                if (!m.getMediaId().equals(mediaToRemove.getMediaId()))
                                    newMedia.add(m);

                            // Only additional media are filtered. The profile picture cannot be
                            // the removed item, because canRemoveCurrentMedia rejects index 0
                            // while one exists.
                            profile.setAdditionalMedia(newMedia.toArray(new Media[newMedia.size()]));

                            SessionState.getInstance().setUser(EditProfileActivity.this, profile);
                            updateMediaPager(profile);
                        }

                        @Override
                        public void onError(ServerException ex) {
                            setBusy(false);
                            Log.e(TAG, "Failed to delete media", ex);
                            Toast.makeText(EditProfileActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results, and request codes not listed below, are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    // Upload the photo to the server
                    uploadImage(Uri.fromFile(mPhotoFile), MediaSource.Camera);
                    break;
                case PICK_PHOTO:
                    // Upload the photo to the server
                    uploadImage(data.getData(), MediaSource.Album);
                    break;
                case RECORD_VIDEO:
                    // Both video paths go through the duration check before anything is uploaded.
                    checkVideoDurationAndUpload(data.getData(), MediaSource.Camera);
                    break;
                case PICK_VIDEO:
                    checkVideoDurationAndUpload(data.getData(), MediaSource.Album);
                    break;
            }
        }
    }

    /**
     * Used for both camera and album photos. The MediaSource tells the server where the image came
     * from.
     */
    private void uploadImage(Uri photoUri, MediaSource mediaSource) {
        setBusy(true);
        new UserService().addProfilePicture(this, photoUri, mediaSource,
                new ServiceCallback<Profile>() {
                    @Override
                    public void onSuccess(Profile profile) {
                        setBusy(false);
                        // The session user is replaced with the server's profile before the
                        // gallery is redrawn from that same object.
                        SessionState.getInstance().setUser(EditProfileActivity.this, profile);
                        updateMediaPager(profile);
                    }

                    @Override
                    public void onError(ServerException ex) {
                        setBusy(false);
                        Log.e(TAG, "Failed to upload picture.", ex);
                        Toast.makeText(EditProfileActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void checkVideoDurationAndUpload(final Uri videoUri, final MediaSource mediaSource) {
        // Holds the duration in milliseconds as reported by the media store's DURATION column.
        double durationMillis = 0;
        // When no cursor or no row comes back, durationMillis stays 0 and the video uploads without
        // asking.
        Cursor cursor =  MediaStore.Video.query(getContentResolver(), videoUri, new String[]{MediaStore.Video.VideoColumns.DURATION});
        if (cursor != null) {
            // Only the first row is read; the query is for a single URI.
            if (cursor.moveToNext())
                durationMillis = cursor.getDouble(0);
            cursor.close();
        }
        // At most 30000 ms uploads at once. For example, a 45000 ms album video asks for
        // confirmation first, and choosing no drops it.
        if (durationMillis <= 30000)
            uploadVideo(videoUri, mediaSource);
        else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.video_too_long_confirmation)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadVideo(videoUri, mediaSource);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .create()
                    .show();
        }
    }

    /**
     * Does the actual upload once a video has passed, or been confirmed past, the duration check.
     */
    private void uploadVideo(Uri videoUri, MediaSource mediaSource) {
        setBusy(true);
        new UserService().addProfileVideo(this, videoUri, mediaSource, new ServiceCallback<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                setBusy(false);
                SessionState.getInstance().setUser(EditProfileActivity.this, profile);
                updateMediaPager(profile);
            }

            @Override
            public void onError(ServerException ex) {
                setBusy(false);
                Log.e(TAG, "Failed to upload video.", ex);
                Toast.makeText(EditProfileActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Updates the views in the gallery based on the profile's picture and additional media.
     */
    private void updateMediaPager(Profile profile) {
        // Throws rather than clearing the gallery, since every caller passes a profile it just
        // received or read.
        if (profile == null)
            throw new IllegalArgumentException("profile must not be null");

        // Get the new data
        ArrayList<Media> allMedia = new ArrayList<Media>();
        // The profile picture, when present, is always first. canRemoveCurrentMedia and
        // onSetProfilePicture rely on it being at index 0.
        Media profilePic = profile.getProfilePicture();
        if (profilePic != null)
            allMedia.add(profilePic);
        Media[] additionalMedia = profile.getAdditionalMedia();
        if (additionalMedia != null)
            allMedia.addAll(Arrays.asList(additionalMedia));

        // Update the media pager
        mMediaPagerAdapter.setMedia(allMedia);

        // The missing-picture hint shows only when there is no profile picture, even if additional
        // media exist.
        mMissingPictureMessage.setVisibility(profile.getProfilePicture() == null ? View.VISIBLE : View.GONE);
    }

    private Media getCurrentMedia() {
        int i = mMediaPager.getCurrentItem();
        // Guards against an empty pager, where getCurrentItem can still return 0. Callers treat
        // null as "nothing to act on".
        if (i < 0 || i >= mMediaPagerAdapter.getCount())
            return null;

        return mMediaPagerAdapter.getMedia(i);
    }

    /**
     * Save button handler. It builds a fresh Profile from the form rather than editing the session
     * copy, so only fields set here are sent to the server.
     */
    public void onSave(View view) {
        if (!validateInput())
            return;

        final Profile profile = new Profile();
        profile.setUserId(SessionState.getInstance().getUser().getUserId());
        String email = mEmail.getText().toString();
        // Compared against the session user's address before saving. The session email is changed
        // only after the server accepts the update.
        final boolean emailChanged = !SessionState.getInstance().getUser().getEmail().equals(email);
        profile.setEmail(email);
        String password = null;
        // An empty password field means "keep the current password"; otherwise the new one is sent
        // and remembered for storing after success.
        if (mPassword1.getText().length() > 0)
            profile.setPassword(password = mPassword1.getText().toString());
        profile.setDisplayName(mDisplayName.getText().toString().trim());
        // Position 0 leaves gender unset, but validateInput has already rejected that case.
        switch (mGender.getSelectedItemPosition()) {
            case 1:
                profile.setGender(Gender.Male);
                break;
            case 2:
                profile.setGender(Gender.Female);
                break;
        }
        switch (mPreference.getSelectedItemPosition()) {
            case 0:
                profile.setPreference(Gender.Male);
                break;
            case 1:
                profile.setPreference(Gender.Female);
                break;
            default:
                profile.setPreference(Gender.Both);
                break;
        }
        profile.setCity(mCity.getCity());
        profile.setCountryCode(mCity.getCountryCode());
        profile.setLatitude(mCity.getLatitude());
        profile.setLongitude(mCity.getLongitude());
        // Position 0 is the empty hint and saves as no year. Other positions hold year strings, so
        // parseInt always receives digits.
        if (mYearOfBirth.getSelectedItemPosition() > 0)
            profile.setYearOfBirth(Integer.parseInt((String) mYearOfBirth.getSelectedItem()));
        else
            profile.setYearOfBirth(null);
        profile.setPublicProfile(mVisibleForMingle.isChecked());
        profile.setTextPresentation(mTextPresentation.getText().toString());

        setBusy(true);
        // A final copy is needed because the anonymous callback cannot capture the reassigned
        // local.
        final String passwordToStore = password;
        new UserService().updateSelf(this, profile, new ServiceCallback<Profile>() {
            @Override
            public void onSuccess(Profile result) {
                setBusy(false);
                // The activity closes after a successful save only when the server reports the
                // profile as complete; otherwise the user stays on the form.
                final boolean closeActivity = result.isComplete();
                // Credentials in SessionState are updated only after the server confirms, so a
                // failed save leaves the stored password and email untouched.
                if (passwordToStore != null)
                    SessionState.getInstance().setPassword(passwordToStore);
                if (emailChanged)
                    SessionState.getInstance().setEmail(profile.getEmail());
                SessionState.getInstance().setUser(EditProfileActivity.this, result);

                if (emailChanged) {
                    // Show a dialog notifying the user that the e-mail address was changed.
                    new AlertDialog.Builder(EditProfileActivity.this)
                            .setTitle(R.string.profile_email_changed_dialog_title)
                            .setMessage(R.string.profile_email_changed_message)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With a changed email, closing waits until the user has
                                    // dismissed the notice.
                                    if (closeActivity)
                                        finish();
                                }
                            })
                            .show();
                } else {
                    if (closeActivity)
                        finish();
                }
            }

            @Override
            public void onError(ServerException ex) {
                // Errors use a modal dialog and the activity stays open, so the form keeps the
                // user's edits.
                setBusy(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                builder.setTitle(R.string.dialog_error_title);
                builder.setMessage(ex.getLocalizedMessage());
                builder.setPositiveButton(R.string.dialog_ok, null);
                builder.create().show();
            }
        });
    }

    public void onDeleteAccount(View button) {
        // The custom view supplies the password field whose text is checked against the stored
        // session password.
        final ConfirmDeleteAccountDialog dialogView = (ConfirmDeleteAccountDialog) getLayoutInflater().inflate(R.layout.dialog_confirm_delete_account, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.delete_account_title)
                .setView(dialogView)
                .setPositiveButton(R.string.delete_account_ok_button, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();

        // The positive button is given its own click listener once the dialog is shown. This
        // replaces the default handler, which would dismiss the dialog even on a wrong password.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed password is checked locally against the one kept in
                        // SessionState before any server call.
                        if (!dialogView.getPassword().equals(SessionState.getInstance().getPassword())) {
                            // Show the wrong password error dialog and keep the dialog open
                            new AlertDialog.Builder(EditProfileActivity.this)
                                    .setMessage(R.string.delete_account_wrong_password)
                                    .setPositiveButton(R.string.dialog_ok, null)
                                    .show();
                        } else {
                            // Call the server and close the dialog
                            dialog.dismiss();
                            setBusy(true);
                            UserService service = new UserService();
                            service.deleteAccount(EditProfileActivity.this, new ServiceCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    setBusy(false);

                                    // Display a "success" dialog and then close the profile activity
                                    new AlertDialog.Builder(EditProfileActivity.this)
                                            .setMessage(R.string.delete_account_confirmation)
                                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The activity is finished first, then a logout is
                                                    // requested for the rest of the app.
                                                    finish();
                                                    SessionState.getInstance().broadcastLogoutRequest();
                                                }
                                            })
                                            .show();
                                }

                                @Override
                                public void onError(ServerException ex) {
                                    setBusy(false);
                                    UiTools.showError(EditProfileActivity.this, ex.getLocalizedMessage());
                                }
                            });
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Checks run in order and stop at the first failure, which is the only error shown. Two empty
     * password fields pass both password checks and mean no change.
     */
    private boolean validateInput() {
        String email = mEmail.getText().toString();
        if (!email.matches(EMAIL_REGEX)) {
            UiTools.showError(this, R.string.account_invalid_email);
            return false;
        }
        String password1 = mPassword1.getText().toString();
        String password2 = mPassword2.getText().toString();
        if (!password1.equals(password2)) {
            UiTools.showError(this, R.string.account_passwords_differ);
            return false;
        }
        // Only a non-empty password is held to PASSWORD_REGEX.
        if (password1.length() > 0 && !password1.matches(PASSWORD_REGEX)) {
            UiTools.showError(this, R.string.account_password_too_simple);
            return false;
        }
        String displayName = mDisplayName.getText().toString().trim();
        if (displayName.length() == 0) {
            UiTools.showError(this, R.string.account_display_name_required);
            return false;
        }
        if (mGender.getSelectedItemPosition() == 0) {
            UiTools.showError(this, R.string.account_gender_required);
            return false;
        }
        // A null city means none was picked, even if other fields are filled.
        if (mCity.getCity() == null) {
            UiTools.showError(this, R.string.account_city_required);
            return false;
        }

        return true;
    }
}
