/*
 * A stand-in for UploadTask of Cloud Storage for Firebase: writes the bytes to the object's file when
 * it is made and completes with a snapshot of the bytes sent, or fails with the write's exception.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(File file, byte[] bytes) {
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        // The bytes are written synchronously on the calling thread when putBytes is called, while
        // UploadTask sends them in the background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            source.setException(e);
            return;
        }
        progress = new TaskSnapshot(bytes.length, bytes.length);
        source.setResult(progress);
    }

    public static class TaskSnapshot {

        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
