/*
 * Shows a one-to-one conversation with the profile passed in the "counterpart" extra and lets the
 * user send text, voice, photo, video and talking-emoji messages, start a video call, block the
 * user or report abuse. The message list is loaded by refreshDataFromServer at creation, on
 * pull-to-refresh, on a local new-message broadcast naming this counterpart, and once on resume
 * after a video call is launched. Each send adds a pending entry to the adapter, then replaces it
 * with the server's message id on success or removes it on failure. Camera and microphone actions
 * check permission first and reuse their request code for both the permission request and the
 * started activity, so both result handlers can route back to the right action.
 */
package com.cybetor.telefiket.activities;

import android.Manifest;
import android.app.ActionBar;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.logic.SharedAudioPlayer;
import com.cybetor.telefiket.logic.Tracking;
import com.cybetor.telefiket.model.MediaSource;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.BetterSwipeRefreshLayout;
import com.cybetor.telefiket.uicomponents.PressToRecordButton;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.io.File;
import java.io.IOException;

public class ChatActivity extends Talk4funActivity
        implements PressToRecordButton.OnRecordListener, ChatListAdapter.OnCounterpartClickedListener {
    private static final String TAG = "ChatActivity";

    /**
     * Request codes. TAKE_PHOTO, RECORD_VIDEO and GENERATE_EMOJI serve both requestPermissions and
     * startActivityForResult. SEND_VOICE_MESSAGE and START_VIDEO_CALL are used only for
     * permissions, and PICK_PHOTO and PICK_VIDEO only for activity results.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int PICK_PHOTO = 2;
    private static final int RECORD_VIDEO = 3;
    private static final int PICK_VIDEO = 4;
    private static final int GENERATE_EMOJI = 5;
    private static final int SEND_VOICE_MESSAGE = 6;
    private static final int START_VIDEO_CALL = 7;

    private EditText mEditText;
    /**
     * Exactly one of these two sections is visible after setTextSectionVisible runs, and the menu
     * offers the switch to whichever one is hidden.
     */
    private View mTextSection;
    private View mVoiceSection;
    private Profile mCounterpart;
    private ChatListAdapter mAdapter;
    private BetterSwipeRefreshLayout mSwipeRefreshLayout;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * A single cache file reused for every camera photo, so each capture overwrites the previous
     * one.
     */
    private File mPhotoFile;
    private SharedAudioPlayer mAudioPlayer;
    /**
     * Set when a video call or payment screen is launched, and consumed by onResume to reload
     * messages once.
     */
    private boolean mRefreshDataOnResume;
    /**
     * Unread count excluding this conversation, recomputed on each successful refresh; it stays 0
     * until the first load completes.
     */
    private int mNumUnreadInOtherChats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // createNewFile returns false when the file already exists, so the permissions are changed
        // only on first creation. setWritable(true, false) grants write access beyond the owner,
        // so the camera app given this file as its output can write to it.
        mPhotoFile = new File(getCacheDir(), "Talk4funChatPhoto.jpg");
        try {
            if (mPhotoFile.createNewFile())
                if (!mPhotoFile.setWritable(true, false))
                    Log.e(TAG, "Failed to make photo temp file writable");
        }
        catch (IOException ex) {
            // Failure is only logged; the camera is still pointed at the same path later.
            Log.e(TAG, "Failed to create temp photo file.", ex);
        }

        // The counterpart must be in the intent, because its display name is read at once for the
        // title.
        mCounterpart = (Profile)getIntent().getSerializableExtra("counterpart");

        setTitle(mCounterpart.getDisplayName());

        mSwipeRefreshLayout = (BetterSwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        // A user pull reloads the whole conversation through the same method used everywhere else.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDataFromServer();
            }
        });

        // One player is shared by all list items and is released in onDestroy.
        mAudioPlayer = new SharedAudioPlayer(this);

        // Set up list of messages.
        mAdapter = new ChatListAdapter(this, mCounterpart, SessionState.getInstance().getUser(), mAudioPlayer);
        ListView listView = (ListView)findViewById(R.id.chat_list);
        listView.setAdapter(mAdapter);
        mAdapter.setOnCounterpartClickedListener(this);

        // Get the initial list of messages.
        mSwipeRefreshLayout.setRefreshing(true);
        refreshDataFromServer();

        // Register for any notifications of new messages.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refresh data if the new message is for this chat.
                String senderUserId = intent.getStringExtra(SessionState.COUNTERPART_USER_ID_EXTRA);
                // Broadcasts about other counterparts are ignored, so only this chat reloads.
                if (senderUserId.equals(mCounterpart.getUserId()))
                    refreshDataFromServer();
            }
        };
        // The receiver stays registered for the whole activity lifetime, even in the background,
        // until onDestroy unregisters it.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mBroadcastReceiver, new IntentFilter(SessionState.NEW_MESSAGE_INTENT));

        mVoiceSection = findViewById(R.id.voice_section);
        mTextSection = findViewById(R.id.text_section);

        mEditText = (EditText)findViewById(R.id.text_entry);

        // The record button drives the progress bar while recording and reports the finished file
        // to onRecordingDone.
        PressToRecordButton recordButton = (PressToRecordButton)findViewById(R.id.record_button);
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
        recordButton.setProgressBar(progressBar);
        recordButton.setOnRecordListener(this);
    }

    @Override
    protected void onDestroy() {
        // The shared player and the broadcast receiver are both torn down before the superclass
        // runs its own destroy.
        mAudioPlayer.release();

        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The flag is cleared before reloading, so later resumes do not reload again unless a new
        // call sets it.
        if (mRefreshDataOnResume)
        {
            mRefreshDataOnResume = false;
            refreshDataFromServer();
        }
    }

    @Override
    protected int getNumUnreadMessages() {
        // This is the count from other chats only, so messages visible on this screen are not
        // counted as unread.
        return mNumUnreadInOtherChats;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);

        // Only the switch to the hidden section is offered: with text showing, send_text_message
        // is removed and send_voice_message remains, and the reverse when voice is showing.
        if (mTextSection.getVisibility() == View.VISIBLE)
            menu.removeItem(R.id.send_text_message);
        else
            menu.removeItem(R.id.send_voice_message);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item handled by a case below counts as consumed; only unknown items reach the
        // superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.send_text_message:
                setTextSectionVisible(true);
                break;
            case R.id.send_voice_message:
                onSendVoiceMessage();
                break;
            case R.id.send_new_photo:
                onSendNewPhoto();
                break;
            case R.id.send_new_video:
                onSendNewVideo();
                break;
            case R.id.send_existing_photo:
                onSendExistingPhoto();
                break;
            case R.id.send_existing_video:
                onSendExistingVideo();
                break;
            case R.id.send_talking_emoji:
                onSendTalkingEmoji();
                break;
            case R.id.start_video_call:
                onStartVideoCall();
                break;
            case R.id.block_user:
                onBlockUser();
                break;
            case R.id.report_abuse:
                onReportAbuse();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults can be empty when the request is interrupted. Only one permission is ever
        // requested, so only the first result is checked.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // When a permission is granted, the same action runs again, now passes its check and
        // proceeds. A denial or any other code falls through to the superclass, and nothing
        // happens here.
        if (requestCode == SEND_VOICE_MESSAGE && granted) {
            onSendVoiceMessage();
        }
        else if (requestCode == TAKE_PHOTO && granted) {
            onSendNewPhoto();
        }
        else if (requestCode == RECORD_VIDEO && granted) {
            onSendNewVideo();
        }
        else if (requestCode == GENERATE_EMOJI && granted) {
            onSendTalkingEmoji();
        }
        else if (requestCode == START_VIDEO_CALL && granted) {
            onStartVideoCall();
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void refreshDataFromServer() {
        // The whole conversation is fetched each time and replaces the adapter's list; there is no
        // incremental merge.
        new ConversationService().getConversation(this, mCounterpart, new ServiceCallback<Message[]>() {

            public void onSuccess(Message[] result) {

                Log.d(TAG, "Successfully refreshed messages from server.");

                // Update the displayed list of messages.
                mAdapter.setMessages(result);

                // Compute number of unread messages in all other conversations.
                int totalUnread = SessionState.getInstance().getNumUnreadMessages();
                // Counts only unread messages sent by the counterpart; the user's own messages are
                // not included.
                int unreadInThisChat = 0;
                for (Message m : result)
                    if (!m.isRead() && m.getSenderUserId().equals(mCounterpart.getUserId()))
                        ++unreadInThisChat;
                // For example, 5 unread in the session and 2 here leave 3. If the session total
                // lags, say 1 against 2, the result clamps to 0 instead of -1.
                mNumUnreadInOtherChats = Math.max(0, totalUnread - unreadInThisChat);

                // Refresh the action bar to show the correct number of unread messages.
                ActivityCompat.invalidateOptionsMenu(ChatActivity.this);

                // Stop the refresh icon.
                mSwipeRefreshLayout.setRefreshing(false);
                // Pull-to-refresh stays on after a load, so the user can refresh again.
                mSwipeRefreshLayout.setEnabled(true);
            }

            public void onError(ServerException ex) {

                Log.e(TAG, "Failed to get messages", ex);

                // Stop the refresh icon.
                mSwipeRefreshLayout.setRefreshing(false);

                // On failure the adapter is not touched, so the previously loaded messages stay on
                // screen.
                Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are cancelled or not OK are ignored below, so nothing is sent.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:
                    // The photo is read from mPhotoFile, the output path given to the camera,
                    // rather than from the returned intent.
                    sendImage(Uri.fromFile(mPhotoFile), MediaSource.Camera);
                    break;
                case PICK_PHOTO:
                    sendImage(data.getData(), MediaSource.Album);
                    break;
                case RECORD_VIDEO:
                    checkVideoDurationAndSend(data.getData(), MediaSource.Camera);
                    break;
                case PICK_VIDEO:
                    checkVideoDurationAndSend(data.getData(), MediaSource.Album);
                    break;
                case GENERATE_EMOJI:
                    // Talking emoji videos skip the duration check and are sent with transcoding
                    // turned off.
                    sendVideo(data.getData(), MediaSource.TalkingEmoji, false);
                    break;
            }
        }
    }

    private void sendImage(Uri photoUri, MediaSource mediaSource) {

        // The placeholder appears at once; its id ties the later server result back to this entry.
        final String pendingMessageId = mAdapter.addPendingMessage();

        new ConversationService().sendImage(this, mCounterpart, photoUri, mediaSource,
        new ServiceCallback<Message>() {
            @Override
            public void onSuccess(Message result) {

                Log.d(TAG, "Successfully sent image message. Refreshing messages from server.");

                // Update the displayed list of messages.
                mAdapter.replacePendingMessage(pendingMessageId, result.getMessageId());

                // Notify about the new message for this counterpart.
                SessionState.getInstance().notifyNewMessage(mCounterpart.getUserId());

                // Report tracking statistics for message sending.
                Tracking.messageSent(ChatActivity.this, result.getMedia().getContentType());
            }

            @Override
            public void onError(ServerException ex) {

                Log.e(TAG, "Failed to send image message.", ex);

                Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                // Remove the pending message from the display.
                mAdapter.removePendingMessage(pendingMessageId);
            }
        });
    }

    /**
     * The duration comes from MediaStore. If the cursor is null or has no row, the duration stays
     * 0 and the video is sent without asking. For example, 45000 ms exceeds the 30000 ms limit, so
     * a dialog appears: Yes sends the video and No drops it.
     */
    private void checkVideoDurationAndSend(final Uri videoUri, final MediaSource mediaSource) {
        // Check the video duration.
        final double maxDurationMillis = 30 * 1000;
        double durationMillis = 0;
        Cursor cursor = MediaStore.Video.query(
                getContentResolver(), videoUri, new String[]
                        { MediaStore.Video.VideoColumns.DURATION  });
        if (cursor != null)
        {
            if (cursor.moveToNext())
                durationMillis = cursor.getDouble(0);
            cursor.close();
        }
        if (durationMillis <= maxDurationMillis)
            sendVideo(videoUri, mediaSource, true);
        else
        {
            // Video is too long: notify the user, then send the video only if they agree to go ahead.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.video_too_long_confirmation))
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendVideo(videoUri, mediaSource, true);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .create()
                    .show();
        }
    }

    /**
     * The transcode flag is passed straight to ConversationService; camera and album videos pass
     * true.
     */
    private void sendVideo(Uri videoUri, final MediaSource mediaSource, boolean transcode) {

        final String pendingMessageId = mAdapter.addPendingMessage();

        new ConversationService().sendVideo(this, mCounterpart, videoUri, mediaSource,
                transcode, new ServiceCallback<Message>() {
                @Override
                public void onSuccess(Message result) {

                    Log.d(TAG, "Successfully sent video message. Refreshing messages from server.");

                    // Update the displayed list of messages.
                    mAdapter.replacePendingMessage(pendingMessageId, result.getMessageId());

                    // Notify about the new message for this counterpart.
                    SessionState.getInstance().notifyNewMessage(mCounterpart.getUserId());

                    // Report tracking statistics for message sending.
                    Tracking.messageSent(ChatActivity.this, result.getMedia().getContentType());

                    // Refresh the user's profile after sending a talking emoji.
                    if (mediaSource == MediaSource.TalkingEmoji)
                        refreshUser();
                }

                @Override
                public void onError(ServerException ex) {

                    Log.e(TAG, "Failed to send video message.", ex);

                    Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    // Remove the pending message from the display.
                    mAdapter.removePendingMessage(pendingMessageId);
                }
            });
    }

    // Listener for text message send button.
    public void onSendTextMessage(View view) {
        // Whitespace-only input is ignored without feedback. The field is cleared and the keyboard
        // hidden before the request, so a failed send removes the placeholder but leaves the field
        // empty.
        final String msg = mEditText.getText().toString();
        if (msg.trim().length() != 0) {
            // Clear the edit text.
            mEditText.setText("");
            mEditText.clearFocus();
            setSoftInputVisible(mEditText, false);
            // Send the message.
            final String pendingMessageId = mAdapter.addPendingMessage();
            new ConversationService().sendText(this, mCounterpart, msg, new ServiceCallback<Message>() {

                public void onSuccess(Message result) {

                    Log.d(TAG, "Successfully sent text message. Refreshing messages from server.");

                    // Update the displayed list of messages.
                    mAdapter.replacePendingMessage(pendingMessageId, result.getMessageId());

                    // Notify about the new message for this counterpart.
                    SessionState.getInstance().notifyNewMessage(mCounterpart.getUserId());

                    // Report tracking statistics for message sending.
                    Tracking.messageSent(ChatActivity.this, result.getMedia().getContentType());
                }

                public void onError(ServerException ex) {

                    Log.e(TAG, "Failed to send text message.", ex);

                    Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    // Remove the pending message from the display.
                    mAdapter.removePendingMessage(pendingMessageId);
                }
            });
        }
    }

    /**
     * Without microphone permission this only requests it, and onRequestPermissionsResult calls
     * back here once it is granted. With permission it switches to the record button.
     */
    private void onSendVoiceMessage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    SEND_VOICE_MESSAGE);
        }
        else
            setTextSectionVisible(false);
    }

    private void onSendNewPhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    TAKE_PHOTO);
        }
        else
        {
            // The camera writes the photo to mPhotoFile through EXTRA_OUTPUT; onActivityResult
            // then reads it back from that path.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
            startActivityForResult(intent, TAKE_PHOTO);
        }
    }

    private void onSendNewVideo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    RECORD_VIDEO);
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Recording is capped at 30 seconds, matching the limit in checkVideoDurationAndSend,
            // and quality 1 asks for high quality.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, RECORD_VIDEO);
        }
    }

    private void onSendExistingPhoto() {
        // No permission check is made here; the pick result arrives in onActivityResult under
        // PICK_PHOTO.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_PHOTO);
    }

    private void onSendExistingVideo() {
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
        videoPickerIntent.setType("video/*");
        startActivityForResult(videoPickerIntent, PICK_VIDEO);
    }

    /**
     * The emoji screen needs the microphone, and its result URI is sent as a talking emoji video.
     */
    private void onSendTalkingEmoji() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    GENERATE_EMOJI);
        }
        else
        {
            Intent intent = new Intent(this, TalkingEmojiActivity.class);
            startActivityForResult(intent, GENERATE_EMOJI);
        }
    }

    private void onStartVideoCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    START_VIDEO_CALL);
        }
        else
        {
            // A cost above 0 routes to payment first; 0 or less starts the call directly. For
            // example, a cost of 5 opens VideoCallPaymentActivity and 0 opens VideoCallActivity.
            int videoCallCost = SessionState.getInstance().getParameters().getVideoCallCost();
            Intent intent;
            if (videoCallCost > 0)
                // Direct the user to a payment screen for the call.
                intent = new Intent(this, VideoCallPaymentActivity.class);
            else
                // Free call, so start the call immediately.
                intent = new Intent(this, VideoCallActivity.class);
            // This extra key is the capitalized "Counterpart", unlike the "counterpart" key read
            // in onCreate.
            intent.putExtra("Counterpart", mCounterpart);
            startActivity(intent);
            // The list will reload once when this activity resumes after the call or payment
            // screen.
            mRefreshDataOnResume = true;
        }
    }

    private void onBlockUser() {
        // Ask for confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.block_user_prompt));
        // Only Yes sends the block request; No just dismisses the dialog.
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Block the user.
                new UserService().blockUser(ChatActivity.this, mCounterpart, new ServiceCallback<Void>() {

                    public void onSuccess(Void result) {
                        // After a successful block the chat closes, and the toast uses the
                        // activity as its context.
                        finish();
                        Toast.makeText(ChatActivity.this, getString(R.string.block_user_confirmation), Toast.LENGTH_LONG).show();
                    }

                    public void onError(ServerException ex) {
                        Log.e(TAG, "Failed to block user", ex);
                        Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_no), null);
        builder.show();
    }

    private void onReportAbuse() {
        Intent intent = new Intent(this, AbuseActivity.class);
        // AbuseActivity reads this profile from the "user" extra.
        intent.putExtra("user", mCounterpart);
        startActivity(intent);
    }

    /**
     * Switches between typing and recording, moves focus and the keyboard to match, then rebuilds
     * the menu so the toggle item flips.
     */
    private void setTextSectionVisible(boolean visible) {
        if (visible) {
            // Show keyboard and text section.
            mTextSection.setVisibility(View.VISIBLE);
            mVoiceSection.setVisibility(View.GONE);
            mEditText.requestFocus();
            // Show the keyboard after a short delay to give the text section time to appear.
            mEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSoftInputVisible(mEditText, true);
                }
            }, 100);
        } else {
            // Show record button and hide keyboard.
            mTextSection.setVisibility(View.GONE);
            mVoiceSection.setVisibility(View.VISIBLE);
            mEditText.clearFocus();
            setSoftInputVisible(mEditText, false);
        }
        // Rebuild top page menu.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Showing uses SHOW_IMPLICIT on the view. Hiding uses the view's window token, so it works
     * even after focus has been cleared.
     */
    private void setSoftInputVisible(View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (visible)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onRecordingDone(Uri file, String contentType) {
        // A failed recording comes without a file, and sends nothing.
        if (file == null)
            return;

        // The same pending-then-replace flow as the other senders, using the content type reported
        // by the recorder.
        final String pendingMessageId = mAdapter.addPendingMessage();

        new ConversationService().sendAudio(this, mCounterpart, file, contentType,
            new ServiceCallback<Message>() {

                public void onSuccess(Message result) {

                    Log.d(TAG, "Successfully sent audio message. Refreshing messages from server.");

                    // Update the displayed list of messages.
                    mAdapter.replacePendingMessage(pendingMessageId, result.getMessageId());

                    // Notify about the new message for this counterpart.
                    SessionState.getInstance().notifyNewMessage(mCounterpart.getUserId());

                    // Report tracking statistics for message sending.
                    Tracking.messageSent(ChatActivity.this, result.getMedia().getContentType());
                }

                public void onError(ServerException ex) {

                    Log.e(TAG, "Failed to send audio message.", ex);

                    Toast.makeText(ChatActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    // Remove the pending message from the display.
                    mAdapter.removePendingMessage(pendingMessageId);
                }
            });
    }

    public void onCounterpartClicked() {
        // Opens the counterpart's presentation with chat buttons hidden, since the user is already
        // in this chat.
        Intent intent = new Intent(this, ViewPresentationActivity.class);
        intent.putExtra("presentation", mCounterpart);
        intent.putExtra("hideChatButtons", true);
        startActivity(intent);
    }

    /**
     * Reloads the current user's own profile and stores it in SessionState; a failure is only
     * logged.
     */
    private void refreshUser() {
        new UserService().getSelf(this, new ServiceCallback<Profile>() {

            @Override
            public void onSuccess(Profile result) {
                SessionState.getInstance().setUser(ChatActivity.this, result);
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to refresh user", ex);
            }
        });
    }
}
