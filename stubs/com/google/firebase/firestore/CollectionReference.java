// Stand-in for Cloud Firestore's CollectionReference: a collection, queried as a whole or by document.
package com.google.firebase.firestore;

import java.util.LinkedHashMap;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new LinkedHashMap<String, Object>());
    }

    /** An empty or null id is rejected, as Firestore rejects an empty document path. */
    public DocumentReference document(String documentPath) {
        if (documentPath == null || documentPath.isEmpty()) {
            throw new IllegalArgumentException("A document path must be a non-empty string");
        }
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}
