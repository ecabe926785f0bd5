// Stand-in for the Google Play Billing library's BillingClientStateListener: told of the connection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
  void onBillingSetupFinished(BillingResult billingResult);

  void onBillingServiceDisconnected();
}
