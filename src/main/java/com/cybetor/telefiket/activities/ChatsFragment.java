/*
 * Shows the user's conversations in a pull-to-refresh list and keeps their unread counts current.
 * onRefresh fetches the list through ConversationService, stores it in ChatsAdapter and reports
 * the summed unread count to SessionState. Two local receivers are registered in onCreate and
 * removed in onDestroy. On a new message they refresh now or on the next resume. On a read message
 * they patch one conversation's count in place. The list survives recreation through saved
 * instance state, and the menu opens RemoveChatsActivity, whose OK result triggers another
 * refresh.
 */
package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.uicomponents.BetterSwipeRefreshLayout;

import java.util.Arrays;

public class ChatsFragment extends Fragment
    implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "ChatsFragment";

    /**
     * Request code that onActivityResult matches to the removal screen.
     */
    private static final int REQUEST_REMOVE = 1;

    private BetterSwipeRefreshLayout mRefreshView;
	private ChatsAdapter mAdapter;
    private BroadcastReceiver mNewMessageBroadcastReceiver;
    private BroadcastReceiver mMessageReadBroadcastReceiver;

    /**
     * Whether the conversation list has been updated since we last received a new message
     */
    private boolean mDataIsCurrent;

    /**
     * Whether this fragment is currently in the foreground
     */
    private boolean mIsRunning;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        mAdapter = new ChatsAdapter(getActivity(), false);
        // Starts stale so the first onResume shows the spinner and fetches the list, even when a
        // saved list was restored.
        mDataIsCurrent = false;

        if (savedInstanceState != null) {
            Object[] conversations
                    = (Object[])savedInstanceState.getSerializable("conversations");

            // Copies into a new Conversation[] so the adapter gets the right array type whatever
            // array type the bundle returns; an element that is not a Conversation would throw
            // ArrayStoreException.
            if (conversations != null)
                mAdapter.setConversations(Arrays.copyOf(
                        conversations, conversations.length, Conversation[].class));
        }

        // Receivers live from onCreate to onDestroy, so they also fire while the fragment is
        // paused; this one reads mIsRunning to choose between refreshing now and deferring.
        mNewMessageBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mIsRunning) {
                    // Only refresh if the fragment is currently in the foreground
                    mRefreshView.setRefreshing(true);
                    onRefresh();
                } else {
                    // Indicate the onRefresh needs to be called during the next call to onResume
                    mDataIsCurrent = false;
                }
            }
        };

        mMessageReadBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing count extra defaults to 0; updateSingleUnreadCount matches the
                // counterpart ID against the loaded conversations.
                updateSingleUnreadCount(intent.getStringExtra(SessionState.COUNTERPART_USER_ID_EXTRA),
                        intent.getIntExtra(SessionState.UNREAD_MESSAGE_COUNT_EXTRA, 0));
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mNewMessageBroadcastReceiver, new IntentFilter(SessionState.NEW_MESSAGE_INTENT));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMessageReadBroadcastReceiver, new IntentFilter(SessionState.MESSAGE_WAS_READ_INTENT));
	}

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so broadcasts arriving in the background only mark the data stale.
        mIsRunning = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsRunning = true;

        Log.d(TAG, "onResume");
        // Sends two global broadcasts with heartbeat actions on every resume; nothing in this
        // fragment depends on their outcome.
        getActivity().sendBroadcast(
                new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        getActivity().sendBroadcast(
                new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

        // False on the first resume and after a new message arrived while paused.
        if (!mDataIsCurrent) {
            // If necessary, show the progress indicator immediately upon resuming
            mRefreshView.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onDestroy() {

        // Unregisters both receivers added in onCreate; otherwise they would keep referencing this
        // fragment and receiving broadcasts after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMessageReadBroadcastReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mNewMessageBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        mRefreshView = (BetterSwipeRefreshLayout)inflater.inflate(R.layout.fragment_chats, container, false);
        // The fragment handles the pull gesture itself through onRefresh.
        mRefreshView.setOnRefreshListener(this);

        ListView listView = (ListView)mRefreshView.findViewById(R.id.chats_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        return mRefreshView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's current array, which is null before the first load; onCreate checks
        // for null when restoring.
        outState.putSerializable("conversations", mAdapter.getConversations());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the activity's menu inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.chat_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;

        if (menuItem.getItemId() == R.id.action_remove_chats) {
            onRemoveChats();
            // Returning true consumes the remove action; other items get the default handling.
            result = true;
        }
        else
            result = super.onOptionsItemSelected(menuItem);

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes go to the superclass; a cancelled removal leaves the list unchanged.
        if (requestCode == REQUEST_REMOVE) {

            // If the removal was successful, refresh the list
            if (resultCode == Activity.RESULT_OK) {
                mRefreshView.setRefreshing(true);
                onRefresh();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRefresh() {
        // Called by the pull gesture, the new-message receiver, onResume and removal results.
        // Callers other than the gesture turn the spinner on first, and both callbacks turn it
        // off.
        ConversationService service = new ConversationService();
		service.getConversations(getActivity(), new ServiceCallback<Conversation[]>() {

			@Override
			public void onSuccess(Conversation[] result) {
				// Data is marked current only after a successful fetch, so a failed refresh is
				// retried on the next resume.
				mRefreshView.setRefreshing(false);
				mAdapter.setConversations(result);
                mDataIsCurrent = true;
                updateTotalUnreadCount(result);
			}
			
			@Override
			public void onError(ServerException ex) {
                Log.e(TAG, "Failed to refresh chats", ex);
                mRefreshView.setRefreshing(false);
                // The fragment may be detached when the error arrives, so the toast is skipped
                // when there is no activity.
                Context context = getActivity();
                if (context != null)
                    Toast.makeText(context, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

    /**
     * Changes the matching conversation in place, then passes the same array back to the adapter
     * to trigger a redraw. If no conversation has that counterpart ID, nothing changes, but the
     * list still redraws and the total is recomputed.
     */
    private void updateSingleUnreadCount(String counterpartUserId, int unreadMessages) {
        Conversation[] conversations = mAdapter.getConversations();
        if (conversations == null)
            return;

        // Find the conversation whose unread messages count has changed
        for (Conversation c: conversations) {
            if (c.getCounterpart().getUserId().equals(counterpartUserId)) {
                c.setUnreadMessages(unreadMessages);
                break;
            }
        }

        mAdapter.setConversations(conversations);
        updateTotalUnreadCount(conversations);
    }

    /**
     * Sums every conversation's count, e.g. 2, 0 and 3 give 5, and passes the total to
     * SessionState.
     */
    private void updateTotalUnreadCount(Conversation[] conversations) {
        int totalUnreadMessages = 0;
        for (Conversation c: conversations)
            totalUnreadMessages += c.getUnreadMessages();
        SessionState.getInstance().notifyUnreadMessageCountChanged(totalUnreadMessages);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the chat with the tapped conversation's counterpart profile under the extra named
        // counterpart.
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("counterpart", ((Conversation)mAdapter.getItem(position)).getCounterpart());
        startActivity(intent);
    }

    private void onRemoveChats() {
        Conversation[] conversations = mAdapter.getConversations();
        // Does nothing until a list has been loaded.
        if (conversations == null)
            return;

        Intent intent = new Intent(getActivity(), RemoveChatsActivity.class);
        intent.putExtra(RemoveChatsActivity.CONVERSATIONS_EXTRA, conversations);
        // The removal screen's result comes back through onActivityResult with REQUEST_REMOVE.
        startActivityForResult(intent, REQUEST_REMOVE);
    }
}
