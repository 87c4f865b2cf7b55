// Stand-in for Cloud Firestore's FirebaseFirestore: a document store kept in memory for the running process.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps each FirebaseApp's documents in memory and answers equality queries and writes at once,
 * with no server.
 */
public class FirebaseFirestore {

    /** collection path -> document id -> fields */
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return FirebaseApp.getInstance().get(FirebaseFirestore.class, FirebaseFirestore::new);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized List<QueryDocumentSnapshot> find(String collection, Map<String, Object> equalTo) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            return found;
        }
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            boolean matches = true;
            for (Map.Entry<String, Object> condition : equalTo.entrySet()) {
                Map<String, Object> fields = document.getValue();
                if (!fields.containsKey(condition.getKey())
                        || !Objects.equals(fields.get(condition.getKey()), condition.getValue())) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                found.add(new QueryDocumentSnapshot());
            }
        }
        return found;
    }

    synchronized void set(String collection, String id, Map<String, Object> data) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collection, documents);
        }
        documents.put(id, new HashMap<>(data));
    }

    /** false when the document does not exist. */
    synchronized boolean update(String collection, String id, Map<String, Object> data) {
        Map<String, Map<String, Object>> documents = collections.get(collection);
        if (documents == null || !documents.containsKey(id)) {
            return false;
        }
        // Keys are kept as given, so "a.b" becomes one top-level field rather than a nested update
        // as in Firestore.
        documents.get(id).putAll(data);
        return true;
    }
}
