// Stand-in for the Google Play Billing library's SkuDetails: an item on sale.
package com.android.billingclient.api;

public class SkuDetails {
  final String sku;

  SkuDetails(String sku) {
    this.sku = sku;
  }
}
