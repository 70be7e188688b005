/*
 * Buys credits through PurchaseActivity, with BuyActivity playing the store's buy screen: first
 * unpaid, then with PaidStore registered. buy takes the buy intent the activity started for a
 * result, runs BuyActivity on it and hands the result code and intent back. The activity then
 * registers the receipt with the server. Credits are checked both in SessionState and on the
 * server. owned reads the purchases still held on the activity's billing connection, to see that
 * none is left once it has been credited.
 */
package com.cybetor.telefiket.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.cybetor.telefiket.AppHost;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.logic.SessionState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Buying credits through the billing stand-in, unpaid as it ships and paid in tests. */
public class PurchaseTest extends AppHost {

	/** The store where a buy gets paid: test code only. */
	public static class PaidStore extends InAppBillingService {
		/**
		 * Only the paid flag is overridden, so buys through this store report payment.
		 */
		@Override
		protected boolean isPaid() {
			return true;
		}
	}

	@Test
	public void pricesShowAndOnlyAPaidBuyAddsCredits() throws Exception {
		signIn("anna@example.com");
		PurchaseActivity purchase = start(PurchaseActivity.class);
		Button button20 = purchase.findViewById(R.id.button_purchase20);
		Button button100 = purchase.findViewById(R.id.button_purchase100);
		// The prices come through the billing service; the 100-credit pack also shows its 20%
		// saving.
		assertEquals("$1.99", button20.getText().toString());
		assertEquals("$7.99 (-20%)", button100.getText().toString());
		assertTrue(button20.isEnabled() && button100.isEnabled());

		button20.performClick();
		// With the default store the buy screen returns RESULT_CANCELED, and no credits follow.
		assertEquals(Activity.RESULT_CANCELED, buy(purchase));
		// Purchase data that the store did not sign gives no credits either.
		try {
			// The server checks the signature itself and refuses a forged receipt with 400.
			UserService.registerReceiptSynchronously("{\"productId\":\"20credits\",\"purchaseToken\":\"made-up\"}", "not-a-signature");
			fail("An unsigned receipt was credited");
		} catch (ServerException ex) {
			assertEquals(400, ex.getHttpStatusCode());
		}
		assertEquals(0, UserService.getSelfSynchronously().getNumCredits());

		// A new screen is started after registering, so that it works with the paid store.
		registerStore(new PaidStore());
		purchase = start(PurchaseActivity.class);
		purchase.findViewById(R.id.button_purchase100).performClick();
		assertEquals(Activity.RESULT_OK, buy(purchase));

		// The credits show in the session, on the server and in the balance label.
		assertEquals(100, SessionState.getInstance().getUser().getNumCredits());
		assertEquals(100, UserService.getSelfSynchronously().getNumCredits());
		assertEquals(app.getString(R.string.purchase_current_balance, 100),
				((TextView) purchase.findViewById(R.id.current_balance)).getText().toString());
		// Nothing stays owned once the credits have been registered.
		assertTrue(owned(purchase).isEmpty());
	}

	@Test
	public void aLostResultIsRegisteredOnTheNextVisitAndItsReceiptNotAgain() throws Exception {
		registerStore(new PaidStore());
		signIn("anna@example.com");
		PurchaseActivity purchase = start(PurchaseActivity.class);
		purchase.findViewById(R.id.button_purchase20).performClick();
		// The buy request is taken, but its result is never delivered to this screen.
		ShadowActivity.IntentForResult buy = shadowOf(purchase).getNextStartedActivityForResult();
		// Play takes the payment, but its result does not reach the app.
		Intent receipt = shadowOf(Robolectric.buildActivity(BuyActivity.class, buy.intent).setup().get()).getResultIntent();

		// Opening the screen again finds the owned purchase and registers it, which gives 20
		// credits.
		purchase = start(PurchaseActivity.class);
		assertEquals(20, SessionState.getInstance().getUser().getNumCredits());
		assertTrue(owned(purchase).isEmpty());

		// The same receipt, delivered late under a different account, is refused and credits
		// nobody.
		signIn("erik@example.com");
		purchase = start(PurchaseActivity.class);
		shadowOf(purchase).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, receipt);
		settle();
		String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(error, error.startsWith(app.getString(R.string.purchase_server_error)));
		assertTrue(error, error.contains("another account"));
		assertEquals(0, UserService.getSelfSynchronously().getNumCredits());
	}

	/** Plays Play's part: opens its buy screen and hands the screen's result to the app. */
	private int buy(PurchaseActivity purchase) throws Exception {
		// The buy intent is the next one started for a result.
		Intent buyScreen = shadowOf(purchase).getNextStartedActivityForResult().intent;
		ShadowActivity result = shadowOf(Robolectric.buildActivity(BuyActivity.class, buyScreen).setup().get());
		// receiveResult matches the intent, so the activity gets the result under its own request
		// code.
		shadowOf(purchase).receiveResult(buyScreen, result.getResultCode(), result.getResultIntent());
		settle();
		return result.getResultCode();
	}

	private static List<String> owned(PurchaseActivity purchase) throws Exception {
		// The activity's private billing connection is read by reflection. The first argument to
		// getPurchases is the billing API version.
		IInAppBillingService billing = ReflectionHelpers.getField(purchase, "mBillingService");
		return billing.getPurchases(3, purchase.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}
}
