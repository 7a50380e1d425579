package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the app store's purchase screen (started through InAppBillingService's buy
 * intent). The payment never goes through here: the screen closes at once and answers that the
 * purchase failed (RESPONSE_CODE 6), without a purchase.
 */
public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_ERROR));
        finish();
    }
}
