/*
 * Feeds a chat list with one row per message exchanged between two profiles, plus placeholder rows
 * for messages still being sent. getView builds each row through a ViewHolder. It shows a time
 * label after long gaps, places the bubble and silhouette on the sender's side, requests the
 * sender's profile picture, and fills the bubble with a view chosen by media type. Showing text,
 * image or video call messages, or starting playback of audio or video, marks incoming messages
 * read through ConversationService and then broadcasts the remaining unread count locally.
 * setMessages, addPendingMessage, replacePendingMessage and removePendingMessage manage
 * mPendingMessageIds, whose entries add rows after the fetched messages.
 */
package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.BitmapRequest;
import com.cybetor.telefiket.logic.Overlay;
import com.cybetor.telefiket.logic.ProfilePictureRequest;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.logic.SharedAudioPlayer;
import com.cybetor.telefiket.model.AudioMedia;
import com.cybetor.telefiket.model.Gender;
import com.cybetor.telefiket.model.ImageMedia;
import com.cybetor.telefiket.model.Media;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.TextMedia;
import com.cybetor.telefiket.model.VideoCallMedia;
import com.cybetor.telefiket.model.VideoMedia;
import com.cybetor.telefiket.uicomponents.AudioMessageView;
import com.cybetor.telefiket.uicomponents.ImageMessageView;
import com.cybetor.telefiket.uicomponents.SpeechBubble;
import com.cybetor.telefiket.uicomponents.TextMessageView;
import com.cybetor.telefiket.uicomponents.VideoCallMessageView;
import com.cybetor.telefiket.uicomponents.VideoMessageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

public class ChatListAdapter extends BaseAdapter {

    private static final String TAG = "ChatListAdapter";

    /**
     * The minimum number of minutes that have to pass between messages in order to group them into two groups
     */
    private static final int TIME_LABEL_THRESHOLD_MINUTES = 20;
    
    /**
     * Implemented by the owner to react to taps on the left profile image; set through
     * setOnCounterpartClickedListener and may stay null.
     */
    public interface OnCounterpartClickedListener {
        void onCounterpartClicked();
    }
    
    /**
     * Handed only to audio and video message views, so that starting playback marks the message
     * read.
     */
    public interface OnPlayListener {
        void onPlay();
    }

    /**
     * Stored as the row view's tag, so a recycled row keeps its child lookups and its in-flight
     * picture request, which the next getView cancels.
     */
    class ViewHolder {
        public BitmapRequest bitmapRequest;
        public TextView timeLabel;
        public ImageView leftImageView;
        public ImageView rightImageView;
        public SpeechBubble speechBubble;
    }

    private final Activity mContext;
    /**
     * mLeftUser is the counterpart; mRightUser is the user whose received messages can be marked
     * read, and the sender of every pending row.
     */
    private final Profile mLeftUser;
    private final Profile mRightUser;
    /**
     * Starts as an empty array so getCount and getItem work before setMessages is first called.
     */
    private Message[] mMessages;
    private final SharedAudioPlayer mAudioPlayer;
    private OnCounterpartClickedListener mOnCounterpartClickedListener;
    /**
     * Temporary or server IDs of sent messages not yet present in mMessages; each adds one
     * progress row after the fetched messages.
     */
    private ArrayList<String> mPendingMessageIds;

    /**
     * Rejects a null activity or null profiles; audioPlayer is stored as given and is used only by
     * audio message views.
     */
    ChatListAdapter(Activity context, Profile leftUser, Profile rightUser, SharedAudioPlayer audioPlayer) {
        if (context == null)
            throw new IllegalArgumentException("activity must not be null");
        if (leftUser == null)
            throw new IllegalArgumentException("leftUser must not be null");
        if (rightUser == null)
            throw new IllegalArgumentException("rightUser must not be null");

        mContext = context;
        mLeftUser = leftUser;
        mRightUser = rightUser;
        mAudioPlayer = audioPlayer;
        mMessages = new Message[0];
        mPendingMessageIds = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        // Pending rows follow the fetched messages, e.g. 5 messages and 2 pending IDs give 7 rows
        // at positions 0 to 6.
        return mMessages.length + mPendingMessageIds.size();
    }

    @Override
    public Object getItem(int position) {
        Message message;

        // Positions past the fetched messages get a fresh placeholder from the right user to the
        // left user, stamped with the current time and with no media set here, so getView draws it
        // as a pending progress row.
        if (position < mMessages.length)
            message = mMessages[position];
        else {
            message = new Message();
            message.setSenderUserId(mRightUser.getUserId());
            message.setRecipientUserId(mLeftUser.getUserId());
            message.setTimeSent(new Date());
        }

        return message;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0; rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View contentView;
        ViewHolder viewHolder;

        if (convertView != null) {
            contentView = convertView;
            viewHolder = (ViewHolder)contentView.getTag();
            
            // Cancels the picture request started for the row's previous message, so its late
            // callback cannot put the wrong user's picture into this reused image view.
            if (viewHolder.bitmapRequest != null) {
                BitmapManager.cancelRequest(viewHolder.bitmapRequest);
                viewHolder.bitmapRequest = null;
            }
        }
        else {
            contentView = mContext.getLayoutInflater().inflate(R.layout.row_chat, parent, false);

            viewHolder = new ViewHolder();
            contentView.setTag(viewHolder);

            viewHolder.timeLabel = (TextView)contentView.findViewById(R.id.time_label);
            viewHolder.leftImageView = (ImageView)contentView.findViewById(R.id.left_image);
            viewHolder.rightImageView = (ImageView)contentView.findViewById(R.id.right_image);
            viewHolder.speechBubble = (SpeechBubble)contentView.findViewById(R.id.speech_bubble);

            // Attached once on inflation, because the handler reads mOnCounterpartClickedListener
            // at click time and does not depend on the row.
            viewHolder.leftImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnCounterpartClickedListener != null)
                        mOnCounterpartClickedListener.onCounterpartClicked();
                }
            });
        }

        Message message = (Message)getItem(position);

        // Display a time stamp if this is the first message in a row of messages that were sent in close temporal proximity
        boolean displayTimeLabel;
        // The first row always gets a label. Other rows compare with the previous row against 20 *
        // 60 * 1000 = 1,200,000 ms, so a gap of 21 minutes shows a label and exactly 20 does not.
        // A pending row compares the current time with the previous row.
        if (position == 0)
            displayTimeLabel = true;
        else {
            // Check if the current message was sent more than a certain period of time after the previous message
            Message previousMessage = (Message)getItem(position - 1);
            long timeElapsed = message.getTimeSent().getTime() - previousMessage.getTimeSent().getTime();
            displayTimeLabel = timeElapsed > TIME_LABEL_THRESHOLD_MINUTES * 60 * 1000;
        }

        if (displayTimeLabel) {
            viewHolder.timeLabel.setVisibility(View.VISIBLE);
            viewHolder.timeLabel.setText(DateUtils.formatDateTime(mContext, message.getTimeSent().getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY));
        }
        else
            viewHolder.timeLabel.setVisibility(View.GONE);

        boolean isMessageFromLeftUser = message.getSenderUserId().equals(mLeftUser.getUserId());
        viewHolder.speechBubble.setPointingLeft(isMessageFromLeftUser);
        // Only incoming messages from the left user that are still unread get a shadow.
        viewHolder.speechBubble.setShadow(isMessageFromLeftUser && !message.isRead());
        
        if (isMessageFromLeftUser) {
            // A gender silhouette is set first as a placeholder; the profile picture request below
            // may replace it later.
            viewHolder.leftImageView.setImageResource((mLeftUser.getGender() == Gender.Female)
                    ? R.drawable.silhouette_female : R.drawable.silhouette_male);
            viewHolder.leftImageView.setVisibility(View.VISIBLE);
            viewHolder.rightImageView.setVisibility(View.GONE);

            // Each side uses its own bubble color, so the sender can be told by color as well as
            // by direction.
            viewHolder.speechBubble.setColor(0xFFA0C0FF);
        }
        else {
            viewHolder.rightImageView.setImageResource((mRightUser.getGender() == Gender.Female)
                    ? R.drawable.silhouette_female : R.drawable.silhouette_male);
            viewHolder.rightImageView.setVisibility(View.VISIBLE);
            viewHolder.leftImageView.setVisibility(View.GONE);

            viewHolder.speechBubble.setColor(0xFFA0FFC0);
        }

        // Set the profile picture of the user that sent the current message (which is the right user in case of pending messages)
        Profile senderUser = (isMessageFromLeftUser ? mLeftUser : mRightUser);
        // With no profile picture the request stays null, so the silhouette remains and nothing
        // needs cancelling when the row is reused.
        if (senderUser.getProfilePicture() != null) {
            // Final so the asynchronous callback writes into the image view on the side that sent
            // this message.
            final ImageView profileImageView = isMessageFromLeftUser ? viewHolder.leftImageView : viewHolder.rightImageView;
            int bitmapSize = (int)mContext.getResources().getDimension(R.dimen.chat_picture_size);
            viewHolder.bitmapRequest = new ProfilePictureRequest(senderUser, bitmapSize, EnumSet.noneOf(Overlay.class), new ServiceCallback<Bitmap>() {
                @Override
                public void onSuccess(Bitmap result) {
                    profileImageView.setImageBitmap(result);
                }

                @Override
                public void onError(ServerException ex) {
                    Log.e(TAG, "Failed to get profile picture", ex);
                }
            });

            // The request is stored in the holder before it starts, so a later getView on the same
            // row can cancel it.
            BitmapManager.makeRequest(viewHolder.bitmapRequest);
        }

        // Clears the previous message's content, which a recycled row still holds.
        viewHolder.speechBubble.removeAllViews();
        addMessageViewToSpeechBubble(viewHolder.speechBubble, message);

        return contentView;
    }
    
    public void setOnCounterpartClickedListener(OnCounterpartClickedListener listener) {
        mOnCounterpartClickedListener = listener;
    }
    
    /**
     * Picks the child view by media subtype and sets the bubble's height cap: images and videos
     * are capped by chat_max_image_height, all others are unlimited. Text, image and video call
     * messages are marked read as soon as they are shown. Audio and video wait for the play
     * listener, and the fallback pending row is never marked.
     */
    private void addMessageViewToSpeechBubble(SpeechBubble speechBubble, final Message message) {
        Media media = message.getMedia();
        boolean markAsRead = true;
        // Created for every message but only attached to audio and video views.
        OnPlayListener playListener = new OnPlayListener() {
            @Override
            public void onPlay() {
                markMessageRead(message);
            }
        };
        
        if (media instanceof TextMedia) {
            TextMessageView textView = new TextMessageView(mContext);
            textView.setMedia((TextMedia)media);
            speechBubble.setMaxChildHeight(Integer.MAX_VALUE);
            speechBubble.addView(textView);
        }
        else if (media instanceof ImageMedia) {
            ImageMessageView imageView = new ImageMessageView(mContext);
            imageView.setMedia((ImageMedia)media, true, false, null);
            speechBubble.setMaxChildHeight((int)mContext.getResources().getDimension(R.dimen.chat_max_image_height));
            speechBubble.addView(imageView);
        }
        else if (media instanceof AudioMedia) {
            AudioMessageView audioView = new AudioMessageView(mContext, mAudioPlayer);
            audioView.setMedia((AudioMedia)media);
            speechBubble.setMaxChildHeight(Integer.MAX_VALUE);
            speechBubble.addView(audioView);
            markAsRead = false;
            audioView.setOnPlayListener(playListener);
        }
        else if (media instanceof VideoMedia) {
            VideoMessageView videoView = new VideoMessageView(mContext);
            videoView.setMedia((VideoMedia)media, true, null);
            speechBubble.setMaxChildHeight((int)mContext.getResources().getDimension(R.dimen.chat_max_image_height));
            speechBubble.addView(videoView);
            markAsRead = false;
            videoView.setOnPlayListener(playListener);
        }
        else if (media instanceof VideoCallMedia) {
            VideoCallMessageView videoCallView = new VideoCallMessageView(mContext);
            videoCallView.setMessage(message, mLeftUser);
            speechBubble.setMaxChildHeight(Integer.MAX_VALUE);
            speechBubble.addView(videoCallView);
        }
        else {
            // Display an indeterminate progress bar for pending messages
            ProgressBar progressBar = new ProgressBar(mContext);
            speechBubble.setMaxChildHeight(Integer.MAX_VALUE);
            speechBubble.addView(progressBar);
            markAsRead = false;
        }

        if (markAsRead)
            markMessageRead(message);
    }

    /**
     * Returns early for messages already read and for messages not addressed to mRightUser, so
     * outgoing and pending messages never reach the server call. On success the same Message
     * object is flagged read and the count broadcast follows. On failure it stays unread and is
     * tried again the next time the row is bound or played.
     */
    private void markMessageRead(final Message message) {
        if (message.isRead())
            return;

        // We can only mark messages as read that were sent to the current user
        if (!message.getRecipientUserId().equals(mRightUser.getUserId()))
            return;

        ConversationService service = new ConversationService();
        service.markMessageRead(mContext, message, new ServiceCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "Successfully marked message read");
                message.setRead(true);
                sendMessageReadBroadcast();
            }

            @Override
            public void onError(ServerException ex) {
                Log.e(TAG, "Failed to mark message read", ex);
            }
        });
    }

    /**
     * Counts left-user messages still unread in mMessages as it stands when the server call
     * succeeds. It sends that count and the left user's ID through LocalBroadcastManager, which
     * delivers only to receivers in this app process.
     */
    private void sendMessageReadBroadcast() {
        int unreadMessageCount = 0;
        for (Message msg: mMessages)
            if (msg.getSenderUserId().equals(mLeftUser.getUserId()) && !msg.isRead())
                unreadMessageCount++;

        Intent intent = new Intent(SessionState.MESSAGE_WAS_READ_INTENT);
        intent.putExtra(SessionState.UNREAD_MESSAGE_COUNT_EXTRA, unreadMessageCount);
        intent.putExtra(SessionState.COUNTERPART_USER_ID_EXTRA, mLeftUser.getUserId());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Keeps the given array itself, without copying it. It then drops every pending ID that now
     * matches a message ID, whether that ID is a temporary UUID or a server ID left by
     * replacePendingMessage.
     */
    public void setMessages(Message[] messages) {
        mMessages = messages;

        // Remove pending messages for which a server response has been received
        pendingLoop:
        for (int pendingIndex = mPendingMessageIds.size() - 1; pendingIndex >= 0; pendingIndex--) {

            // Walks backwards so removing by index does not shift entries still to be checked;
            // e.g. with pending [a, b] and b fetched, index 1 is removed and then index 0 is
            // checked.
            String pendingId = mPendingMessageIds.get(pendingIndex);

            for (Message m : messages) {
                if (pendingId.equals(m.getMessageId())) {
                    mPendingMessageIds.remove(pendingIndex);
                    // Stops scanning messages once this ID matches and moves on to the next
                    // pending index.
                    continue pendingLoop;
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns a random UUID as the temporary ID, which the caller keeps for replacePendingMessage
     * or removePendingMessage; the new row appears after all existing rows.
     */
    public String addPendingMessage() {
        String messageId = UUID.randomUUID().toString();
        mPendingMessageIds.add(messageId);
        notifyDataSetChanged();
        return messageId;
    }

    /**
     * Replaces the pending message ID with the server message ID. If the server message has already been fetched, the pending
     * message is dropped; otherwise it stays pending under the server message ID until a subsequent call to setMessages.
     */
    public void replacePendingMessage(String pendingMessageId, String serverMessageId) {

        // Removes by value, and an unknown ID is ignored. When the server message is not yet
        // fetched, the ID is added back at the end of the list, so the row count stays the same.
        mPendingMessageIds.remove(pendingMessageId);

        // Use this message if it has already been fetched from the server
        for (Message existingMessage : mMessages) {
            if (existingMessage.getMessageId().equals(serverMessageId)) {
                // Only this path changes the row count, by dropping one placeholder, so only it
                // notifies.
                notifyDataSetChanged();
                return;
            }
        }

        // A subsequent call to setMessages may need to know this message ID, in order to remove it from the pending messages
        mPendingMessageIds.add(serverMessageId);
    }

    /**
     * Passing a String selects ArrayList.remove(Object), which removes the first equal element
     * rather than an index; an unknown ID changes nothing.
     */
    public void removePendingMessage(String messageId) {
        mPendingMessageIds.remove(messageId);
        notifyDataSetChanged();
    }
}
