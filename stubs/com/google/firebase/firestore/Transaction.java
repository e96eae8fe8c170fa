/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: a transaction, handed
 * to the function that runTransaction runs. Reads see the stored documents; writes are kept until the
 * function returns and then applied together, or not at all when the function or an update fails.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Transaction {

    private final FirebaseFirestore firestore;
    private final Timestamp writeTime = new Timestamp(new Date());
    /** The documents this transaction writes, by path, as they will be stored; null deletes one. */
    private final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction);
    }

    /**
     * Unlike Firestore, which fails a transaction that reads after it has written, this stub
     * allows a get after writes, and it reads the stored document rather than the pending write.
     */
    public DocumentSnapshot get(DocumentReference documentRef) {
        synchronized (firestore.documents) {
            return new DocumentSnapshot(firestore.documents.get(documentRef.path));
        }
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.put(documentRef.path, DocumentReference.written(null, (Map<?, ?>) data, true, writeTime));
        return this;
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        Map<String, Object> fields = DocumentReference.written(current(documentRef.path), data, false, writeTime);
        if (fields == null)
            throw new IllegalStateException("NOT_FOUND: No document to update: " + documentRef.path);
        writes.put(documentRef.path, fields);
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // A trailing field name with no value after it is skipped here, while Firestore throws on
        // an odd count of extra arguments.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(documentRef, data);
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.put(documentRef.path, null);
        return this;
    }

    private Map<String, Object> current(String path) {
        if (writes.containsKey(path)) return writes.get(path);
        synchronized (firestore.documents) {
            return firestore.documents.get(path);
        }
    }

    void commit() {
        synchronized (firestore.documents) {
            for (Map.Entry<String, Map<String, Object>> write : writes.entrySet()) {
                if (write.getValue() == null) firestore.documents.remove(write.getKey());
                else firestore.documents.put(write.getKey(), write.getValue());
            }
        }
    }
}
