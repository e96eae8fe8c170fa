/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: one document, read,
 * written and deleted in the process's store.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore.documents) {
            return firestore.complete(new DocumentSnapshot(firestore.documents.get(path)), null);
        }
    }

    /** Replaces the document, or creates it, with the fields of data (a Map). */
    public Task<Void> set(Object data) {
        // Only a Map is accepted here; the real set also takes a plain object and writes its
        // fields, which this cast refuses.
        return write((Map<?, ?>) data, true);
    }

    /** Changes the given fields of the document; fails when there is no such document. */
    public Task<Void> update(Map<String, Object> data) {
        return write(data, false);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // A trailing field with no value is dropped silently here, while the real update throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(data);
    }

    public Task<Void> delete() {
        synchronized (firestore.documents) {
            firestore.documents.remove(path);
        }
        return firestore.complete(null, null);
    }

    private Task<Void> write(Map<?, ?> data, boolean replace) {
        Timestamp writeTime = new Timestamp(new Date());
        synchronized (firestore.documents) {
            Map<String, Object> fields = written(firestore.documents.get(path), data, replace, writeTime);
            if (fields == null)
                return firestore.complete(null, new IllegalStateException("NOT_FOUND: No document to update: " + path));
            firestore.documents.put(path, fields);
        }
        return firestore.complete(null, null);
    }

    /** The fields after data is written over old (null: no document); null when an update finds no document. */
    static Map<String, Object> written(Map<String, Object> old, Map<?, ?> data, boolean replace, Timestamp writeTime) {
        if (old == null && !replace) return null;
        Map<String, Object> fields = replace ? new HashMap<>() : new HashMap<>(old);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            // A dotted name stays one literal field here, while the real update treats it as a
            // path into nested maps.
            String field = String.valueOf(entry.getKey());
            if (entry.getValue() == FieldValue.DELETE) fields.remove(field);
            else fields.put(field, FirebaseFirestore.stored(entry.getValue(), writeTime));
        }
        return fields;
    }
}
