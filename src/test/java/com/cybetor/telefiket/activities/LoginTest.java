/*
 * Drives the login, stored-credential and lost-password screens through the inherited AppHost
 * helpers, then checks what SessionState holds and which screen comes next. Each test starts an
 * activity, fills its fields and calls its click handler directly. It then waits with settle, so
 * that background replies are handled before the assertions run. One test talks to a bare local
 * HTTP server instead, to see how RestClient and ConversationService treat replies that have no
 * body. Dialog messages are read from Robolectric's record of the latest AlertDialog.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.framework.RestClient;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Message;
import com.cybetor.telefiket.model.Profile;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Log in and lost password. */
public class LoginTest extends AppHost {

	@Test
	public void logInGoesOnToTheMainScreen() throws Exception {
		// The click handler is called directly with a null view, so no real button press is
		// involved.
		start(WelcomeActivity.class).onLogin(null);
		LoginActivity login = next(LoginActivity.class);

		logIn(login, "anna@example.com", PASSWORD);

		assertEquals("Anna", SessionState.getInstance().getUser().getDisplayName());
		// The login also loads the session parameters; for this account the test expects a
		// 5-minute video call limit.
		assertEquals(5, SessionState.getInstance().getParameters().getVideoCallMaxMinutes());
		// The screens are checked in the order they are started: welcome first, then the main
		// screen.
		next(WelcomeActivity.class);
		next(RootActivity.class);
	}

	@Test
	public void storedCredentialsLogInAtOnce() throws Exception {
		// With the email and password already in the session, the login screen logs in as soon as
		// it starts, with no typing.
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

		// A wrong password does reach the server, and the refusal leaves neither a stored password
		// nor a user.
		logIn(login, "anna@example.com", "Wrong123");
		assertEquals(app.getString(R.string.login_failed_message), latestMessage());
		assertNull(SessionState.getInstance().getPassword());
		assertNull(SessionState.getInstance().getUser());
	}

	/**
	 * A server or proxy may answer with no body at all: a refusal is a server error still, and a
	 * success without the object asked for reaches the caller as an error.
	 */
	@Test
	public void answersWithoutBodyAreServerErrors() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// the URL.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", exchange -> {
			// A response length of -1 sends headers with no body: /gone answers 404 and every
			// other path answers 200.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, -1);
			exchange.close();
		});
		bare.start();
		String url = "http://127.0.0.1:" + bare.getAddress().getPort();
		try {
			// A bodiless 404 must still surface as a ServerException that carries the status code.
			RestClient.get(url + "/gone", Profile.class);
			fail();
		} catch (ServerException e) {
			assertEquals(404, e.getHttpStatusCode());
		}
		List<Object> results = new ArrayList<>();
		// A bodiless 200 for a message goes through the asynchronous service; the callback records
		// whichever outcome arrives.
		new ConversationService().getMessage(app, url + "/messages/1", new ServiceCallback<Message>() {
			public void onSuccess(Message message) {
				results.add(message);
			}
			public void onError(ServerException e) {
				results.add(e);
			}
		});
		// settle lets the asynchronous call finish before the server stops and the result is read.
		settle();
		bare.stop(0);
		// The first recorded result must be the error itself, not a null Message passed to
		// onSuccess.
		assertEquals(ServerException.class, results.get(0).getClass());
	}

	@Test
	public void lostPasswordIsResetAndLeadsBackToLogin() throws Exception {
		LostPasswordActivity lost = start(LostPasswordActivity.class);
		((EditText) lost.findViewById(R.id.email)).setText("anna@example.com");

		// Submitting and then settling lets the reset reply arrive and its dialog show.
		lost.onSubmit(null);
		settle();

		assertEquals(app.getString(R.string.lost_password_success_message), latestMessage());
		// Confirming the success dialog is what leads back to the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		next(LoginActivity.class);
	}

	/**
	 * Fills both fields and presses log in, then settles so the server's answer is handled before
	 * the caller asserts.
	 */
	private void logIn(LoginActivity login, String email, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.onLogin(null);
		settle();
	}

	private static String latestMessage() {
		// Reads the last AlertDialog Robolectric recorded, so each check sees the dialog raised by
		// the latest action.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
