// Stand-in for Cloud Firestore's DocumentReference: writes one document of a collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Creates the document or replaces all its fields. */
    public Task<Void> set(Map<String, Object> data) {
        firestore.set(collectionPath, id, data);
        return Tasks.forResult(null);
    }

    /** Changes the given fields of an existing document; fails when there is no such document. */
    public Task<Void> update(Map<String, Object> data) {
        if (!firestore.update(collectionPath, id, data)) {
            return Tasks.forException(new IllegalStateException(
                    "NOT_FOUND: No document to update: " + collectionPath + "/" + id));
        }
        return Tasks.forResult(null);
    }
}
