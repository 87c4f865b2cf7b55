// Stand-in for Cloud Firestore's Query: the documents of a collection whose fields equal given values.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> equalTo;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> equalTo) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.equalTo = equalTo;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> conditions = new LinkedHashMap<>(equalTo);
        conditions.put(field, value);
        return new Query(firestore, collectionPath, conditions);
    }

    public Task<QuerySnapshot> get() {
        // Here the task is already complete, while Firestore's get() completes later, after
        // reading from the server or the cache.
        return Tasks.forResult(new QuerySnapshot(firestore.find(collectionPath, equalTo)));
    }
}
