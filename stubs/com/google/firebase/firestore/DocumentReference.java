// Stand-in for Firebase Firestore's DocumentReference: reads and writes one document of the
// in-memory store through real play-services Tasks, whose listeners run later on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
  private final FirebaseFirestore store;
  private final String path;

  DocumentReference(FirebaseFirestore store, String path) {
    this.store = store;
    this.path = path;
  }

  public Task<DocumentSnapshot> get() {
    return Tasks.forResult(store.read(path));
  }

  public Task<DocumentSnapshot> get(Source source) {
    return get();
  }

  public Task<Void> set(Map<String, Object> data) {
    store.write(path, data);
    return Tasks.forResult(null);
  }

  public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
    synchronized (store) {
      DocumentSnapshot snapshot = store.read(path);
      if (!snapshot.exists()) {
        return Tasks.forException(
            new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
      }
      Map<String, Object> data = snapshot.getData(); // already a copy of the stored document
      data.put(field, value);
      for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
        data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
      }
      store.write(path, data);
    }
    return Tasks.forResult(null);
  }

  public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
    store.listen(path, listener);
  }
}
