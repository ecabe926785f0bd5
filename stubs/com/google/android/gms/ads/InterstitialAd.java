// Stand-in for the Google Mobile Ads SDK's InterstitialAd: loading marks it loaded; show()
// shows nothing and tells its AdListener the ad was closed, after which it is no longer loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private AdListener listener = new AdListener();
  private boolean loaded = false;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void loadAd(AdRequest request) {
    loaded = true;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    loaded = false;
    listener.onAdClosed();
  }
}
