/*
 * Stand-in for Google Play's buy screen, opened by the buy intent of the stand-in
 * InAppBillingService. It shows nothing and finishes at once with the store's answer: the
 * purchase its intent carries, or else a cancelled purchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {
    static final String EXTRA_PURCHASE = "purchase";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent purchase = getIntent().getParcelableExtra(EXTRA_PURCHASE);
        setResult(purchase != null ? RESULT_OK : RESULT_CANCELED, purchase);
        finish();
    }
}
