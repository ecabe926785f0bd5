// Stand-in for the Google Mobile Ads SDK's InitializationStatus: what initialization reports.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
