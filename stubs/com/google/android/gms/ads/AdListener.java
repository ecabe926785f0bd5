// Stand-in for the Google Mobile Ads SDK's AdListener: told when an ad closes.
package com.google.android.gms.ads;

public class AdListener {
  public void onAdClosed() {
  }
}
