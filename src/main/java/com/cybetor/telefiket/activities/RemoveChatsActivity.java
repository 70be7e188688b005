/*
 * Lets the user tick conversations passed in through an intent extra and remove them on the
 * server. The Done menu item reads the list view's checked positions, maps them to Conversation
 * objects through the adapter and sends them to ConversationService. With nothing checked it
 * finishes with RESULT_CANCELED and makes no call. After the server call returns, the activity
 * finishes with RESULT_OK whether it succeeded or failed, showing a toast on failure.
 */
package com.cybetor.telefiket.activities;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class RemoveChatsActivity extends Talk4funActivity {
    /**
     * Extra key under which the caller passes the Conversation array.
     */
    public static final String CONVERSATIONS_EXTRA = "Conversations";

    private static final String TAG = "RemoveChatsActivity";

    private ChatsAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_chats);

        mAdapter = new ChatsAdapter(this, true);
        // The extra may arrive as Object[], so copy it into a Conversation[].
        Object[] conversations = (Object[])getIntent().getSerializableExtra(CONVERSATIONS_EXTRA);
        // The extra must be present; the array is copied into a Conversation[] before it reaches
        // the adapter.
        mAdapter.setConversations(Arrays.copyOf(conversations, conversations.length, Conversation[].class));

        mListView = (ListView)findViewById(R.id.chats_list);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.remove_chats, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean handled;
        if (id == R.id.action_remove_done) {
            if (mListView.getCheckedItemCount() == 0) {
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
            }
            else {
                ArrayList<Conversation> selected = new ArrayList<>(mListView.getCheckedItemCount());
                // The sparse array can hold positions that were checked and then unchecked, with
                // value false; valueAt filters those out and keyAt gives the list position.
                SparseBooleanArray positions = mListView.getCheckedItemPositions();
                for (int i = 0; i < positions.size(); ++i) {
                    if (positions.valueAt(i)) {
                        selected.add((Conversation)mAdapter.getItem(positions.keyAt(i)));
                    }
                }
                Log.d(TAG, "Selected conversations to remove: " + selected.size());

                // Busy state stays on until one of the callbacks clears it, just before finishing.
                setBusy(true);

                ConversationService service = new ConversationService();
                service.removeConversations(this, selected, new ServiceCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        setBusy(false);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(ServerException ex) {
                        Log.e(TAG, "Failed to remove chats", ex);
                        setBusy(false);
                        Toast.makeText(RemoveChatsActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                handled = true;
            }
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
