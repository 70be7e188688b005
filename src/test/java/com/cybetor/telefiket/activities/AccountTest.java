/*
 * Tests the logged-out start and account creation. Each flow is driven by calling the activities'
 * click handlers directly, and the next started activity is checked with next(). An input that
 * fails the app's own checks must show its message without starting a service, while an e-mail the
 * server already knows shows the server's error.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SessionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** App start and account creation through the licence. */
public class AccountTest extends AppHost {

	@Test
	public void loggedOutStartShowsWelcome() throws Exception {
		RootActivity root = start(RootActivity.class);

		assertTrue(root.isFinishing());
		next(WelcomeActivity.class);
	}

	@Test
	public void createAccountThroughEula() throws Exception {
		start(WelcomeActivity.class).onCreateAccount(null);
		// Accepting the licence is the only way to reach account creation in this flow.
		next(EulaActivity.class).onAccept(null);
		CreateAccountActivity create = next(CreateAccountActivity.class);

		fill(create, "nina@example.com", "Secret123", "Secret123", "Nina");
		create.onCreateAccount(null);
		settle();

		SessionState session = SessionState.getInstance();
		assertEquals("nina@example.com", session.getEmail());
		assertEquals("Nina", session.getUser().getDisplayName());
		// 10 comes from the server's parameters, which shows that they were loaded after the
		// account was created.
		assertEquals(10, session.getParameters().getVideoCallCost());
		// The started activities are checked in order, Welcome and then Root; each next() also
		// starts the activity it checks.
		next(WelcomeActivity.class);
		next(RootActivity.class);
	}

	@Test
	public void createAccountRefusesBadInputAndShowsServerErrors() throws Exception {
		CreateAccountActivity create = start(CreateAccountActivity.class);
		String[][] cases = {
				{"nina", "Secret123", "Secret123", "Nina", "account_invalid_email"},
				{"nina@example.com", "Secret123", "Secret124", "Nina", "account_passwords_differ"},
				{"nina@example.com", "secret123", "secret123", "Nina", "account_password_too_simple"},
				{"nina@example.com", "Secret123", "Secret123", " ", "account_display_name_required"}};
		for (String[] c : cases) {
			fill(create, c[0], c[1], c[2], c[3]);
			create.onCreateAccount(null);
			// The expected message is named as a string resource; a name that is not found yields
			// 0, and getString then throws.
			int message = app.getResources().getIdentifier(c[4], "string", app.getPackageName());
			assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			// No started service means the request was never sent, because AppHost runs the app's
			// requests only through started services.
			assertNull(shadowOf(app).getNextStartedService());
		}

		fill(create, "anna@example.com", "Secret123", "Secret123", "Anna");
		create.onCreateAccount(null);
		settle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already an account"));
		// The failed creation must leave no user in the session.
		assertNull(SessionState.getInstance().getUser());
	}

	/**
	 * Fills all four fields each time, so a field left over from an earlier case cannot affect the
	 * next; a display name of one space must count as missing.
	 */
	private static void fill(CreateAccountActivity create, String email, String password1, String password2, String name) {
		((EditText) create.findViewById(R.id.email)).setText(email);
		((EditText) create.findViewById(R.id.password1)).setText(password1);
		((EditText) create.findViewById(R.id.password2)).setText(password2);
		((EditText) create.findViewById(R.id.edit_display_name)).setText(name);
	}
}
