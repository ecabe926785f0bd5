// Stand-in for Firebase Crashlytics (its server can't be reached here): log lines go to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return instance;
  }

  public void log(String message) {
    Log.d("FirebaseCrashlytics", message);
  }
}
