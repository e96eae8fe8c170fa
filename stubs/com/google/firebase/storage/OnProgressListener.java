/*
 * A stand-in for OnProgressListener of Cloud Storage for Firebase: hears a task's progress snapshots.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
