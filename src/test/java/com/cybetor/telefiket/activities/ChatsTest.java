/*
 * Exercises the chats list in RootActivity and RemoveChatsActivity: tests sign in as seeded users,
 * send through ConversationService, then read each row's counterpart name and unread badge along
 * with the session's unread total. The second test opens a chat from the list and checks that
 * every count drops to zero.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.uicomponents.ChatsRow;

import org.junit.Test;

/** The chats list: unread counts, refresh on new messages, opening and removing chats. */
public class ChatsTest extends AppHost {

	@Test
	public void chatsShowUnreadCountsRefreshOnNewMessagesAndAreRemoved() throws Exception {
		signIn("anna@example.com");
		Profile anna = SessionState.getInstance().getUser();
		RootActivity root = start(RootActivity.class);
		root.getActionBar().selectTab(root.getActionBar().getTabAt(1));
		ListView list = (ListView) root.findViewById(R.id.chats_list);

		// Seeded state: two unread in the first chat and none in the second, matching the session
		// total of 2.
		assertRows(list, "Maria 2", "Erik");
		assertEquals(2, SessionState.getInstance().getNumUnreadMessages());

		// Erik writes; the push message's broadcast refreshes the list.
		signIn("erik@example.com");
		// Signed in as the other side, the text goes to the Profile captured above.
		ConversationService.sendTextSynchronously(anna, "Are you free tonight?");
		signIn("anna@example.com");
		SessionState.getInstance().notifyNewMessage(counterpart("Erik").getUserId());
		settle();
		// The chat with the new message moves to the top with one unread, and the total rises from
		// 2 to 3.
		assertRows(list, "Erik 1", "Maria 2");
		assertEquals(3, SessionState.getInstance().getNumUnreadMessages());

		shadowOf(root).clickMenuItem(R.id.action_remove_chats);
		Intent removeIntent = shadowOf(app).getNextStartedActivity();
		RemoveChatsActivity remove = start(removeIntent);
		ListView removeList = (ListView) remove.findViewById(R.id.chats_list);
		// The remove screen shows no unread badge; clicking row 0 marks that chat before the done
		// item.
		assertEquals(View.GONE, row(removeList, 0).findViewById(R.id.unread_count).getVisibility());
		removeList.performItemClick(row(removeList, 0), 0, 0);
		shadowOf(remove).clickMenuItem(R.id.action_remove_done);
		settle();
		assertTrue(remove.isFinishing());
		// The result code the finished remove screen set is passed back to RootActivity with the
		// intent that started it.
		shadowOf(root).receiveResult(removeIntent, shadowOf(remove).getResultCode(), null);
		settle();

		assertRows(list, "Maria 2");
		assertEquals(1, ConversationService.getConversationsSynchronously().length);
	}

	@Test
	public void readingAChatClearsItsCount() throws Exception {
		signIn("anna@example.com");
		RootActivity root = start(RootActivity.class);
		ListView list = (ListView) root.findViewById(R.id.chats_list);

		list.performItemClick(row(list, 0), 0, 0);
		ChatActivity chat = next(ChatActivity.class);

		// The chat's unread indicator leaves out the chat itself.
		assertEquals(0, chat.getNumUnreadMessages());
		assertRows(list, "Maria", "Erik");
		assertEquals(0, SessionState.getInstance().getNumUnreadMessages());
		// Each conversation's stored count is zero too, not just the list's badges.
		for (Conversation conversation : ConversationService.getConversationsSynchronously())
			assertEquals(0, conversation.getUnreadMessages());
		chat.finish();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Each row as its name, and its unread count where one shows. */
	private static void assertRows(ListView list, String... expected) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			ChatsRow row = (ChatsRow) row(list, i);
			TextView unread = (TextView) row.findViewById(R.id.unread_count);
			// A visible badge adds a space and its text, so two unread give the name then " 2"; a
			// hidden one adds nothing.
			rows[i] = row.getConversation().getCounterpart().getDisplayName()
					+ (unread.getVisibility() == View.VISIBLE ? " " + unread.getText() : "");
		}
		assertEquals(String.join(", ", expected), String.join(", ", rows));
	}
}
