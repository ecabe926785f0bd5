// Stand-in for the Google Play Billing library's AcknowledgePurchaseResponseListener: told an acknowledgement's result.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
  void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
