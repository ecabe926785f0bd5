// Stand-in for the Google Play Billing library's Purchase: a purchase the player owns.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
  private final String purchaseToken;
  boolean acknowledged = false;

  public interface PurchaseState {
    int PURCHASED = 1;
    int PENDING = 2;
  }

  public static class PurchasesResult {
    private final int responseCode;
    private final List<Purchase> purchases;

    PurchasesResult(int responseCode, List<Purchase> purchases) {
      this.responseCode = responseCode;
      this.purchases = purchases;
    }

    public int getResponseCode() {
      return responseCode;
    }

    public List<Purchase> getPurchasesList() {
      return purchases;
    }
  }

  Purchase(String purchaseToken) {
    this.purchaseToken = purchaseToken;
  }

  public int getPurchaseState() {
    // Every purchase here is PURCHASED, while the library can also report PENDING.
    return PurchaseState.PURCHASED;
  }

  public boolean isAcknowledged() {
    return acknowledged;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }
}
