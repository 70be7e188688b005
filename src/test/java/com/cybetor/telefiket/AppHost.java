package com.cybetor.telefiket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.InAppBillingService;
import com.cybetor.telefiket.activities.ChatActivity;
import com.cybetor.telefiket.communication.ConversationService;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.RestClient;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Conversation;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, for the tests and the start: the stub
 * server with the app's URL settings pointed at it, the app's started services run as Android
 * would run them, the main looper idled, and the billing stand-in registered for PurchaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	public static final String PASSWORD = "Secret123";

	/** AsyncTasks still working, so that settle() can wait for their results. */
	private static final AtomicInteger sRunningTasks = new AtomicInteger();

	protected StubServer server;
	protected Application app;

	@Before
	public void startHost() throws Exception {
		server = StubServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			sRunningTasks.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					sRunningTasks.decrementAndGet();
				}
			}).start();
		});
		registerStore(new InAppBillingService());
	}

	/** Robolectric keeps the app's classes between tests: their static state starts again here. */
	@After
	public void resetApp() throws Exception {
		setStatic(SessionState.class, "sInstance", null);
		setStatic(RestClient.class, "sHasReceivedUpdateSuggestion", false);
		setStatic(Talk4funApplication.class, "sActivity", null);
		// The activities of a test are never destroyed: their local receivers go with the manager.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Registers a billing store for the bind intent PurchaseActivity uses. */
	protected void registerStore(InAppBillingService store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", store.getClass().getName()),
				Robolectric.buildService(store.getClass()).create().get().onBind(bind));
	}

	/** Logs a seeded user in the way LoginActivity leaves the session. */
	protected void signIn(String email) throws Exception {
		SessionState session = SessionState.getInstance();
		session.setEmail(email);
		session.setPassword(PASSWORD);
		session.setParameters(UserService.getParametersSynchronously());
		session.setUser(app, UserService.getSelfSynchronously());
	}

	/**
	 * Runs what Android runs by itself, the app's started services and the main looper, and
	 * waits for the results of background work, until nothing more happens for a while.
	 */
	protected void settle() throws InterruptedException {
		long quietSince = System.currentTimeMillis();
		long deadline = quietSince + 120_000;
		while (System.currentTimeMillis() - quietSince < 300 || sRunningTasks.get() > 0) {
			boolean worked = false;
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				worked = true;
				if (new ComponentName(app, CommunicationService.class).equals(service.getComponent()))
					Robolectric.buildIntentService(CommunicationService.class, service).create().handleIntent();
			}
			if (worked)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() > deadline)
				throw new AssertionError("The app did not settle");
			else
				Thread.sleep(20);
			// A task that ends now has posted its result: the quiet time counts from its end.
			if (sRunningTasks.get() > 0)
				quietSince = System.currentTimeMillis();
		}
	}

	/** Starts an activity as Android would for the intent, and lets it settle. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> cls) throws Exception {
		return start(new Intent(app, cls));
	}

	/** Starts the activity that the app started last, which must be of the given class. */
	protected <T extends Activity> T next(Class<T> expected) throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	/** Settles until the condition holds, for work the app does on threads of its own (BitmapManager). */
	protected void settleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		for (settle(); !condition.getAsBoolean(); settle())
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("The app did not get there");
	}

	/**
	 * Gives the signed-in user 20 credits as a purchase does: the store's purchase data, signed as
	 * the billing stand-in signs it, registered with the server, and the new balance kept in the session, as PurchaseActivity keeps it.
	 */
	protected void buyCredits() throws Exception {
		String purchase = "{\"productId\":\"20credits\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
		Profile user = SessionState.getInstance().getUser();
		user.setNumCredits(UserService.registerReceiptSynchronously(purchase, StubServer.storeSignature(purchase)).getNewBalance());
		SessionState.getInstance().setUser(app, user);
	}

	/** The signed-in user's conversation partner of that name. */
	protected Profile counterpart(String name) throws Exception {
		for (Conversation conversation : ConversationService.getConversationsSynchronously())
			if (conversation.getCounterpart().getDisplayName().equals(name))
				return conversation.getCounterpart();
		throw new AssertionError("No chat with " + name);
	}

	/** Opens the chat with the signed-in user's conversation partner of that name, as the chats list does. */
	protected ChatActivity openChat(String name) throws Exception {
		return start(new Intent(app, ChatActivity.class).putExtra("counterpart", counterpart(name)));
	}
}
