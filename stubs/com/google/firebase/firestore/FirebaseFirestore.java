// Stand-in for Firebase Firestore (the game's server, which can't be reached here): one in-memory
// store for the process. It starts holding deviceIDs/initial with an empty "Best score" list, as
// the game's database is set up.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
  private static final FirebaseFirestore instance = new FirebaseFirestore();
  private final Map<String, Map<String, Object>> documents = new HashMap<>();
  private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

  private FirebaseFirestore() {
    Map<String, Object> initial = new HashMap<>();
    initial.put("Best score", new ArrayList<>());
    documents.put("deviceIDs/initial", initial);
  }

  public static FirebaseFirestore getInstance() {
    return instance;
  }

  public CollectionReference collection(String name) {
    return new CollectionReference(this, name);
  }

  synchronized DocumentSnapshot read(String path) {
    Map<String, Object> data = documents.get(path);
    return new DocumentSnapshot(data == null ? null : (Map<String, Object>) copy(data));
  }

  synchronized void write(String path, Map<String, Object> data) {
    documents.put(path, (Map<String, Object>) copy(data));
    for (EventListener<DocumentSnapshot> listener : listeners.getOrDefault(path, new ArrayList<>())) {
      deliver(path, listener);
    }
  }

  synchronized void listen(String path, EventListener<DocumentSnapshot> listener) {
    listeners.computeIfAbsent(path, k -> new ArrayList<>()).add(listener);
    deliver(path, listener);
  }

  /* Snapshot events reach listeners later, on the main thread, as the service's do */
  private void deliver(String path, EventListener<DocumentSnapshot> listener) {
    DocumentSnapshot snapshot = read(path);
    new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
  }

  /* Values as the service returns them: whole numbers as Long, lists as ArrayList, each a copy */
  private static Object copy(Object value) {
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    if (value instanceof List) {
      ArrayList<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) {
        list.add(copy(item));
      }
      return list;
    }
    if (value instanceof Map) {
      Map<String, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put((String) entry.getKey(), copy(entry.getValue()));
      }
      return map;
    }
    return value;
  }
}
