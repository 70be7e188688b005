/*
 * Checks ChatListAdapter when a refresh brings a sent message before its pending row is replaced,
 * reading row count and rendering through a ListView in ChatTest's row format.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.logic.SharedAudioPlayer;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.TextMedia;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** The chat list's pending messages. */
public class ChatListAdapterTest extends AppHost {

	@Test
	public void aSentMessageFetchedBeforeItsReplyLeavesNoPendingRow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Profile counterpart = new Profile();
		counterpart.setUserId("2");
		Profile self = new Profile();
		self.setUserId("1");
		// Counterpart has user id 2 and self has 1, so the message below, from 1 to 2, is drawn on
		// the right.
		ChatListAdapter adapter = new ChatListAdapter(activity, counterpart, self, new SharedAudioPlayer(activity));
		ListView list = new ListView(activity);
		list.setAdapter(adapter);

		String pending = adapter.addPendingMessage();
		Message sent = new Message();
		sent.setMessageId("7");
		sent.setSenderUserId("1");
		sent.setRecipientUserId("2");
		sent.setTimeSent(new Date());
		sent.setMedia(new TextMedia("Hello"));
		// A refresh brings the message before the reply to the send does.
		adapter.setMessages(new Message[] {sent});
		// Until the reply, the list holds both the fetched message and the pending row, whose
		// bubble shows a ProgressBar.
		ChatTest.assertRows(list, "label right Hello", "right ProgressBar");
		adapter.replacePendingMessage(pending, "7");

		ChatTest.assertRows(list, "label right Hello");
		// A second refresh with the same message must not bring a duplicate row back.
		adapter.setMessages(new Message[] {sent});
		assertEquals(1, adapter.getCount());
	}
}
