// Stand-in for the Google Play Billing library's PurchasesUpdatedListener: told the results of billing flows.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
