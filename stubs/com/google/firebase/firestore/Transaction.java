/*
 * A stand-in for Cloud Firestore (the back end can't be had here), in memory: a transaction, handed
 * to the function that runTransaction runs.
 */
package com.google.firebase.firestore;

public class Transaction {

    Transaction() {
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction);
    }
}
