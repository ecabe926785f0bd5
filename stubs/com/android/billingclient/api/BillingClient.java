// Stand-in for the Google Play Billing library (a billing service, not rebuilt here). It answers
// unpaid: the billing flow makes no purchase and ends as cancelled by the user, and no purchase is
// owned unless a test's own call to setOwnedPurchases adds one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  private static final List<Purchase> ownedPurchases = new ArrayList<>();
  private final PurchasesUpdatedListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Unlike the library, where OK is 0 and USER_CANCELED is 1, these codes take other numbers, so
   * only the named constants compare correctly.
   */
  public interface BillingResponseCode {
    int SERVICE_TIMEOUT = 0;
    int FEATURE_NOT_SUPPORTED = 1;
    int SERVICE_DISCONNECTED = 2;
    int OK = 3;
    int USER_CANCELED = 4;
    int SERVICE_UNAVAILABLE = 5;
    int BILLING_UNAVAILABLE = 6;
    int ITEM_UNAVAILABLE = 7;
    int DEVELOPER_ERROR = 8;
    int ERROR = 9;
    int ITEM_ALREADY_OWNED = 10;
    int ITEM_NOT_OWNED = 11;
  }

  public interface SkuType {
    String INAPP = "inapp";
  }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder enablePendingPurchases() {
      return this;
    }

    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  /* For tests only: the purchases the player owns, one for each sku given (none when none is) */
  public static void setOwnedPurchases(String... skus) {
    ownedPurchases.clear();
    for (String sku : skus) {
      ownedPurchases.add(new Purchase(sku + "-token"));
    }
  }

  public void startConnection(BillingClientStateListener stateListener) {
    // Setup always reports OK here, posted to the main thread, with no service to connect to.
    mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
  }

  public void endConnection() {
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
    List<SkuDetails> details = new ArrayList<>();
    // Every sku asked for gets details here, whether or not the library would know it.
    for (String sku : params.skus) {
      details.add(new SkuDetails(sku));
    }
    mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(ownedPurchases));
  }

  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
    return new BillingResult(BillingResponseCode.OK);
  }

  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
    int responseCode = BillingResponseCode.ITEM_NOT_OWNED;
    for (Purchase purchase : ownedPurchases) {
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchase.acknowledged = true;
        responseCode = BillingResponseCode.OK;
      }
    }
    BillingResult result = new BillingResult(responseCode);
    mainHandler.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
  }
}
