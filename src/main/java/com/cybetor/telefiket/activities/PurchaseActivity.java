/*
 * Sells credit packs through the Google Play In-app Billing v3 service and reports each purchase
 * to the app's server. onCreate binds to the billing service; once it connects, onBillingConnected
 * checks support, replays any purchases left unconsumed, and loads SKU prices onto the two
 * buttons. A button tap opens Play's buy screen; its result goes to
 * notifyServerAndConsumePurchase, which registers the receipt with the server, stores the new
 * balance and then consumes the purchase. mBillingService is shared by all these steps and is null
 * until the connection is made and again after a disconnect. The balance text refreshes on start
 * and on every local "UserChanged" broadcast.
 */
package com.cybetor.telefiket.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.cybetor.telefiket.R;
import com.cybetor.telefiket.communication.UserService;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.SessionState;
import com.cybetor.telefiket.model.Profile;
import com.cybetor.telefiket.model.Transaction;
import com.cybetor.telefiket.uicomponents.Talk4funActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Talk4funActivity {
    private static final String TAG = "PurchaseActivity";

    /**
     * Product ids queried from Play; the same strings are matched against the "productId" of each
     * SKU detail.
     */
    private static final String SKU_20 = "20credits";
    private static final String SKU_100 = "100credits";

    /**
     * Identifies the buy-flow result in onActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 42;

    private IInAppBillingService mBillingService;
    private ServiceConnection mBillingServiceConn;
    private BroadcastReceiver mUserChangedBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
        scrollView.setFillViewport(true);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        updateCurrentBalance();

        // Keeps the balance line current while this screen is open; it is unregistered in
        // onDestroy.
        mUserChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCurrentBalance();
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mUserChangedBroadcastReceiver, new IntentFilter(SessionState.USER_CHANGED_INTENT));

        // Bind to billing service.
        mBillingServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the raw binder in the AIDL interface; every later billing call goes
                // through this field.
                mBillingService = IInAppBillingService.Stub.asInterface(service);
                onBillingConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBillingService = null;
            }
        };

        // Explicit package binding to the Play Store app, as the billing service requires.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns false when the service cannot be found, for example when the Play
        // Store is missing; purchasing is then reported as permanently unavailable.
        if (!bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind to InAppBillingService.");
            showError(R.string.purchase_permanently_unavailable, "bindService", "Unavailable");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserChangedBroadcastReceiver);
        // Unbinds only while the service is connected; after onServiceDisconnected the field is
        // null and no unbind happens.
        if (mBillingService != null) {
            unbindService(mBillingServiceConn);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.unread_indicator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public void onPurchase20(View view) {
        // Both purchase methods take a View so the layout can wire them as onClick handlers.
        launchPurchaseFlow(SKU_20);
    }

    public void onPurchase100(View view) {
        launchPurchaseFlow(SKU_100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Any result other than RESULT_OK from Play's screen is treated as a user cancel and only
        // logged.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "Purchase flow was cancelled");
            return;
        }

        // Response code 0 means success in the billing API; a missing RESPONSE_CODE also reads as
        // 0 here and so counts as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        if (responseCode != 0) {
            Log.e(TAG, "Purchase flow failed with response code " + responseCode);
            showError(R.string.purchase_temporarily_unavailable, "Purchase flow", "Response code " + responseCode);
            return;
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // The purchase data and signature go to the server as Play returned them.
        notifyServerAndConsumePurchase(purchaseData, dataSignature);
    }

    /**
     * Updates the user's current balance field.
     */
    private void updateCurrentBalance() {
        // Reads the balance cached in SessionState; no server call is made.
        int currentBalance = SessionState.getInstance().getUser().getNumCredits();
        TextView currentBalanceView = (TextView)findViewById(R.id.current_balance);
        currentBalanceView.setText(String.format(
                getString(R.string.purchase_current_balance), currentBalance));
    }

    /**
     * Called when this activity is connected to the in-app billing service.
     */
    private void onBillingConnected() {
        try {
            // API version 3 with product type "inapp"; any non-zero code means in-app billing
            // cannot be used for this app.
            int responseCode = mBillingService.isBillingSupported(
                    3, getPackageName(), "inapp");
            if (responseCode != 0) {
                Log.e(TAG, "isBillingSupported failed");
                showError(R.string.purchase_permanently_unavailable, "isBillingSupported", "Unavailable");
                return;
            }

            Log.d(TAG, "Successfully bound to InAppBillingService");
            // Unconsumed purchases are replayed before prices load, so credits from an earlier
            // interrupted flow are granted on every visit.
            requestPurchases();
            requestSkuDetails();
        } catch (RemoteException ex) {
            Log.e(TAG, "isBillingSupported exception.", ex);
            showError(R.string.purchase_temporarily_unavailable, "isBillingSupported", ex.getMessage());
        }
    }

    /**
     * Requests all non-consumed purchases from Google Play and informs the server of each one;
     * Used on initialization to check whether a previous purchase attempt was interrupted.
     */
    private void requestPurchases() {
        try {
            // A null continuation token asks for the first page of owned items only.
            Bundle response = mBillingService.getPurchases(3,
                    getPackageName(), "inapp", null);
            int responseCode = response.getInt("RESPONSE_CODE", 0);
            if (responseCode != 0) {
                Log.e(TAG, "getPurchases failed with response code " + responseCode);
                showError(R.string.purchase_temporarily_unavailable, "getPurchases", "Response code " + responseCode);
                return;
            }

            ArrayList<String> purchaseDataList = response.getStringArrayList(
                    "INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> dataSignatureList = response.getStringArrayList(
                    "INAPP_DATA_SIGNATURE_LIST");

            // Data and signature lists are paired by index; Math.min keeps the loop inside the
            // shorter list.
            for (int i = 0; i < Math.min(purchaseDataList.size(), dataSignatureList.size()); ++i) {
                notifyServerAndConsumePurchase(purchaseDataList.get(i), dataSignatureList.get(i));
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to get purchases.", ex);
            showError(R.string.purchase_temporarily_unavailable, "getPurchases", ex.getMessage());
        }
    }

    /**
     * Requests the details of the SKUs that we support.
     */
    private void requestSkuDetails() {
        // getSkuDetails runs on a background thread; onPostExecute then updates the buttons on the
        // UI thread.
        new AsyncTask<Void, Void, Bundle>() {
            // Carries a failure from the background thread to onPostExecute, which shows the
            // dialog.
            private RemoteException mException;

            @Override
            protected Bundle doInBackground(Void... params) {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST",
                        new ArrayList<>(Arrays.asList(SKU_20, SKU_100)));

                try {
                    return mBillingService.getSkuDetails(3,
                            getPackageName(), "inapp", querySkus);
                } catch (RemoteException ex) {
                    Log.e(TAG, "getSkuDetails exception.", ex);
                    mException = ex;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bundle response) {
                // When mException is set, response is null, so this check must come first.
                if (mException != null) {
                    showError(R.string.purchase_temporarily_unavailable, "getSkuDetails", mException.getMessage());
                    return;
                }

                ArrayList<String> skuDetailsList = response.getStringArrayList(
                        "DETAILS_LIST");
                if (skuDetailsList == null) {
                    Log.e(TAG, "getSkuDetails returned no DETAILS_LIST.");
                    showError(R.string.purchase_temporarily_unavailable, "getSkuDetails", "No DETAILS_LIST.");
                    return;
                }

                String price20 = null;
                String price100 = null;
                long priceAmountMicros20 = 0, priceAmountMicros100 = 0;

                // One malformed entry or a missing key aborts the whole update and leaves both
                // buttons unchanged.
                try {
                    for (String skuDetailsString : skuDetailsList) {
                        JSONObject skuDetails = new JSONObject(skuDetailsString);
                        // Entries with a productId other than the two SKUs are skipped.
                        switch (skuDetails.getString("productId")) {
                            case SKU_20:
                                price20 = skuDetails.getString("price");
                                // Price in millionths of the currency unit, so 2.00 becomes
                                // 2000000.
                                priceAmountMicros20 = skuDetails.getLong("price_amount_micros");
                                break;

                            case SKU_100:
                                price100 = skuDetails.getString("price");
                                priceAmountMicros100 = skuDetails.getLong("price_amount_micros");
                                break;
                        }
                    }

                } catch (JSONException ex) {
                    Log.e(TAG, "Failed to parse getSkuDetails DETAILS_LIST.", ex);
                    showError(R.string.purchase_temporarily_unavailable, "parseSkuDetails", ex.getMessage());
                    return;
                }

                Button button20 = (Button)findViewById(R.id.button_purchase20);
                Button button100 = (Button)findViewById(R.id.button_purchase100);

                // This is the only code that enables the buttons; a SKU that Play did not return
                // shows "-" instead.
                if (price20 != null) {
                    button20.setEnabled(true);
                    button20.setText(price20);
                }
                else {
                    button20.setText("-");
                }
                if (price100 != null) {
                    button100.setEnabled(true);

                    // Both amounts must be positive to avoid dividing by zero and to avoid showing
                    // a discount from a price that was never read.
                    if (priceAmountMicros20 > 0 && priceAmountMicros100 > 0) {
                        // For an arbitrary package 'i', fraction of discount is computed as:
                        //    Price per credit:
                        //      P[i] / N[i]
                        //    Ratio between this price per credit and the price per credit of the base package:
                        //      R[i] = (P[i] / N[i]) / (P[0] / N[0])
                        //    Percentage savings:
                        //      S[i] = 100% - R[i]
                        float discountPercentage = 100.f - 20.f * priceAmountMicros100 / priceAmountMicros20;
                        // %.0f rounds the percentage to a whole number, and %% prints a literal
                        // percent sign.
                        button100.setText(String.format("%s (-%.0f%%)", price100, discountPercentage));
                    }
                    else {
                        button100.setText(price100);
                    }
                }
                else {
                    button100.setText("-");
                }
            }
        }.execute();
    }

    /**
     * Launches the purchase flow for the given SKU
     * @param sku The SKU to purchase
     */
    private void launchPurchaseFlow(String sku) {
        try {
            // A null developer payload is passed; the returned bundle holds the PendingIntent that
            // opens Play's purchase screen.
            Bundle response = mBillingService.getBuyIntent(
                    3, getPackageName(), sku, "inapp", null);
            PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                showError(R.string.purchase_temporarily_unavailable, "getBuyIntent", "Unavailable");
                return;
            }
            // The result comes back to onActivityResult under PURCHASE_REQUEST_CODE; the empty
            // fill-in intent and zero flags pass the intent on unchanged.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    PURCHASE_REQUEST_CODE, new Intent(),0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Failed to start purchase flow.", e);
            showError(R.string.purchase_temporarily_unavailable, "startPurchaseFlow", e.getMessage());
        }
    }

    /**
     * Sends the given receipt to the server, and if successful, consumes it locally.
     * @param purchaseData INAPP_PURCHASE_DATA JSON string
     * @param dataSignature INAPP_DATA_SIGNATURE string
     */
    private void notifyServerAndConsumePurchase(String purchaseData, String dataSignature) {
        final String purchaseToken;
        try {
            // The token is read before contacting the server, so malformed purchase data is never
            // sent.
            JSONObject json = new JSONObject(purchaseData);
            purchaseToken = json.getString("purchaseToken");
        } catch (JSONException ex) {
            Log.e(TAG, "Invalid purchaseData", ex);
            showError(R.string.purchase_temporarily_unavailable, "parsePurchaseData", ex.getMessage());
            return;
        }

        UserService service = new UserService();
        // Consumption waits for the server's confirmation; if registration fails, the purchase
        // stays unconsumed and requestPurchases resends it next time this screen opens.
        service.registerReceipt(this, purchaseData, dataSignature,
                new ServiceCallback<Transaction>() {
                    @Override
                    public void onSuccess(Transaction transaction) {
                        Profile user = SessionState.getInstance().getUser();
                        // The balance is replaced by the server's figure, not incremented locally.
                        user.setNumCredits(transaction.getNewBalance());
                        SessionState.getInstance().setUser(PurchaseActivity.this, user);
                        // Consuming removes the owned item from Play, so the same SKU can be
                        // bought again.
                        consumePurchase(purchaseToken);
                    }

                    @Override
                    public void onError(ServerException ex) {
                        showError(R.string.purchase_server_error, "registerReceipt", ex.getMessage());
                    }
                });
    }

    /**
     * Removes a purchase from Google Play, effectively making it re-purchasable.
     * @param purchaseToken The token associated with the purchase as received by the Google Play API.
     */
    private void consumePurchase(final String purchaseToken) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The response code is only logged; a non-zero code raises no error dialog.
                    int responseCode = mBillingService.consumePurchase(
                            3, getPackageName(), purchaseToken);
                    Log.d(TAG, "consumePurchase returned " + responseCode);
                } catch (final RemoteException ex) {
                    Log.e(TAG, "Failed to consume purchase.", ex);
                    // Dialogs must be shown on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(R.string.purchase_temporarily_unavailable, "consumePurchase", ex.getMessage());
                        }
                    });
                }

                return null;
            }
        }.execute();
    }

    /**
     * Shows an error dialog.
     * @param id ID of the error message.
     * @param operation Description of the operation that failed; included in the error message.
     * @param details More info about the error; included in the error message.
     */
    private void showError(@StringRes int id, String operation, String details) {
        // Example: "<message>\n\n(getPurchases failed: Response code 6)".
        String message = String.format("%s\n\n(%s failed: %s)", getString(id), operation, details);
        new AlertDialog.Builder(this)
              .setTitle(R.string.dialog_error_title)
              .setMessage(message)
              .setPositiveButton(R.string.dialog_ok, null)
              .show();
    }
}
