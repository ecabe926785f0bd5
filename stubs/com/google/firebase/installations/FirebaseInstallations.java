// Stand-in for Firebase Installations (its server can't be reached here): hands out a fresh
// installation token, or fails as without a connection once a test has called setOffline(true).
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstallations {
  private static final FirebaseInstallations instance = new FirebaseInstallations();
  private static boolean offline = false;

  public static FirebaseInstallations getInstance() {
    return instance;
  }

  /* For tests only: makes getToken fail as it does without a connection */
  public static void setOffline(boolean value) {
    offline = value;
  }

  public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
    if (offline) {
      return Tasks.forException(new IOException("No connection to the Firebase Installations server"));
    }
    return Tasks.forResult(new InstallationTokenResult(UUID.randomUUID().toString()));
  }
}
