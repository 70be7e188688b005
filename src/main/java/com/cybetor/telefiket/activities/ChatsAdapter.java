/*
 * Adapts an array of Conversation objects to ChatsRow list rows, each showing one conversation.
 * The array may be null until setConversations is called. It is shared: getConversations hands out
 * the same array the adapter displays.
 */
package com.cybetor.telefiket.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.uicomponents.ChatsRow;

class ChatsAdapter extends BaseAdapter {

	private final Context mContext;
    private final boolean mCheckboxes;
	/**
	 * Null until first set; getCount treats null as zero rows, so getItem and getView are not
	 * reached then.
	 */
	private Conversation[] mConversations;
	
	ChatsAdapter(Context context, boolean checkboxes) {
		mContext = context;
        mCheckboxes = checkboxes;
	}

	@Override
	public int getCount() {
		return (mConversations == null) ? 0 : mConversations.length;
	}

	@Override
	public Object getItem(int position) {
		return mConversations[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ChatsRow chatsRow;
		
		if (convertView != null)
            chatsRow = (ChatsRow)convertView;
        else {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            chatsRow = (ChatsRow)inflater.inflate(R.layout.row_chats, parent, false);
            // Set only on inflation, because mCheckboxes is fixed for the adapter's lifetime and
            // recycled rows already carry it.
            chatsRow.setCheckable(mCheckboxes);
        }
		
		Conversation conversation = mConversations[position];
        chatsRow.setConversation(conversation);

        return chatsRow;
	}
    
    public Conversation[] getConversations() {
        return mConversations;
    }
    
    public void setConversations(Conversation[] conversations) {
        mConversations = conversations;
        notifyDataSetChanged();
    }
}
