package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.logic.SessionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in and lost password (job 3). */
public class LoginTest extends AppHost {

	@Test
	public void logInGoesOnToTheMainScreen() throws Exception {
		start(WelcomeActivity.class).onLogin(null);
		LoginActivity login = next(LoginActivity.class);

		logIn(login, "anna@example.com", PASSWORD);

		assertEquals("Anna", SessionState.getInstance().getUser().getDisplayName());
		assertEquals(5, SessionState.getInstance().getParameters().getVideoCallMaxMinutes());
		next(WelcomeActivity.class);
		next(RootActivity.class);
	}

	@Test
	public void storedCredentialsLogInAtOnce() throws Exception {
		SessionState.getInstance().setEmail("erik@example.com");
		SessionState.getInstance().setPassword(PASSWORD);

		start(LoginActivity.class);

		assertEquals("Erik", SessionState.getInstance().getUser().getDisplayName());
		next(WelcomeActivity.class);
	}

	@Test
	public void badEmailAndWrongPasswordAreRefused() throws Exception {
		LoginActivity login = start(LoginActivity.class);

		logIn(login, "anna.example.com", PASSWORD);
		assertEquals(app.getString(R.string.login_invalid_email), latestMessage());
		assertNull(shadowOf(app).getNextStartedService());

		logIn(login, "anna@example.com", "Wrong123");
		assertEquals(app.getString(R.string.login_failed_message), latestMessage());
		assertNull(SessionState.getInstance().getPassword());
		assertNull(SessionState.getInstance().getUser());
	}

	@Test
	public void lostPasswordIsResetAndLeadsBackToLogin() throws Exception {
		LostPasswordActivity lost = start(LostPasswordActivity.class);
		((EditText) lost.findViewById(R.id.email)).setText("anna@example.com");

		lost.onSubmit(null);
		settle();

		assertEquals(app.getString(R.string.lost_password_success_message), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		next(LoginActivity.class);
	}

	private void logIn(LoginActivity login, String email, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.onLogin(null);
		settle();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
