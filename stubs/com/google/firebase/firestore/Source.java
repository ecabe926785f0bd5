// Stand-in for Firebase Firestore's Source: where a read is served from.
package com.google.firebase.firestore;

public enum Source {
  SERVER
}
