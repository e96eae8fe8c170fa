/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: a document found by a
 * query, so one that exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(Map<String, Object> fields) {
        super(fields);
    }
}
