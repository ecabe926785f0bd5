// Stand-in for Firebase Firestore's SnapshotMetadata: the in-memory store writes at once.
package com.google.firebase.firestore;

public class SnapshotMetadata {
  public boolean hasPendingWrites() {
    return false;
  }
}
