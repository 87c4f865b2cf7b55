// Stand-in for Cloud Firestore's QueryDocumentSnapshot: one document found by a query (callers only count them).
package com.google.firebase.firestore;

public class QueryDocumentSnapshot {

    QueryDocumentSnapshot() {
    }
}
