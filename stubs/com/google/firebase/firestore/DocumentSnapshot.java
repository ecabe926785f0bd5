// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one document of the in-memory store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
  private final Map<String, Object> data;

  DocumentSnapshot(Map<String, Object> data) {
    this.data = data;
  }

  public boolean exists() {
    return data != null;
  }

  public Object get(String field) {
    return data == null ? null : data.get(field);
  }

  public Map<String, Object> getData() {
    return data;
  }

  public SnapshotMetadata getMetadata() {
    return new SnapshotMetadata();
  }
}
