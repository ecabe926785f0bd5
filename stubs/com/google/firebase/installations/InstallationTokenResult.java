// Stand-in for Firebase Installations' InstallationTokenResult: one installation token.
package com.google.firebase.installations;

public class InstallationTokenResult {
  private final String token;

  InstallationTokenResult(String token) {
    this.token = token;
  }
}
