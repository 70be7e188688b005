/*
 * Stand-in for Google Play's in-app billing service (the Play Store's side of
 * IInAppBillingService). It answers as a store where nothing gets paid: billing is supported,
 * nothing is owned, the two credit packs have details, and the buy screen (BuyActivity) ends as a
 * cancelled purchase. Only a test subclass answers paid, by overriding isPaid.
 *
 * The app never registers this service. Tests and the start register its binder with Robolectric
 * for the intent PurchaseActivity binds: action "com.android.vending.billing.InAppBillingService.BIND",
 * package "com.android.vending".
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * The store's products: id, price, price in millionths of the currency unit.
     */
    private static final String[][] PRODUCTS = {
            {"20credits", "$1.99", "1990000"},
            {"100credits", "$7.99", "7990000"}};

    /**
     * Purchases made and not consumed yet: purchase data and signature by purchase token.
     */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                for (String[] product : PRODUCTS) {
                    if (product[0].equals(sku))
                        details.add(json("productId", sku, "type", type, "price", product[1],
                                "price_amount_micros", Long.parseLong(product[2])));
                }
            }
            Bundle response = response(RESULT_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            boolean known = false;
            for (String[] product : PRODUCTS)
                known |= product[0].equals(sku);
            if (!known)
                return response(RESULT_ITEM_UNAVAILABLE);

            Intent buyScreen = new Intent(InAppBillingService.this, BuyActivity.class);
            if (isPaid())
                buyScreen.putExtra(BuyActivity.EXTRA_PURCHASE, purchase(sku));
            Bundle response = response(RESULT_OK);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                    buyScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (mOwned) {
                for (String[] purchase : mOwned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle response = response(RESULT_OK);
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return response;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Whether a buy is paid. The store answers unpaid; only test code overrides this.
     */
    protected boolean isPaid() {
        return false;
    }

    /**
     * Makes a paid purchase of sku, owned until consumed, and returns the buy screen's result.
     * The signature is a stand-in too: the Base64 SHA-256 digest of the purchase data.
     */
    private Intent purchase(String sku) {
        String token = UUID.randomUUID().toString();
        String data = json("productId", sku, "purchaseToken", token);
        String signature;
        try {
            signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
        synchronized (mOwned) {
            mOwned.put(token, new String[] {data, signature});
        }
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static Bundle response(int responseCode) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        return response;
    }

    private static String json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2)
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return json.toString();
    }
}
