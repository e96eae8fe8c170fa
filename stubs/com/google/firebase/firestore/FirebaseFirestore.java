/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: one store per process,
 * each document's fields kept under its path ("users/u1/following/u2"). Writes apply at once; every
 * result comes as a gms Task completed on the main looper, where its listeners run.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Fields of each stored document by its path. A stored map is replaced on each write, never changed. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        try {
            Transaction transaction = new Transaction(this);
            // The function runs once on the caller's thread, while the real one runs on a
            // background thread and may be retried on contention.
            TResult result = updateFunction.apply(transaction);
            transaction.commit();
            return complete(result, null);
        } catch (RuntimeException e) {
            return complete(null, e);
        }
    }

    /** A Task that succeeds with result, or fails with failure when that is not null, on the main looper. */
    <TResult> Task<TResult> complete(TResult result, Exception failure) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) source.setResult(result);
            else source.setException(failure);
        });
        return source.getTask();
    }

    /**
     * A value as Firestore keeps it: whole numbers as Long, other numbers as Double, dates as Timestamp,
     * FieldValue.serverTimestamp() as the write time, maps and lists copied.
     */
    static Object stored(Object value, Timestamp writeTime) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value == FieldValue.SERVER_TIMESTAMP) return writeTime;
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                copy.put(String.valueOf(entry.getKey()), stored(entry.getValue(), writeTime));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(stored(item, writeTime));
            return copy;
        }
        // A plain object is kept as that object here; the real SDK turns it into a map of its
        // fields.
        return value;
    }
}
