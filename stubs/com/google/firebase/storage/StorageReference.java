/*
 * A stand-in for StorageReference of Cloud Storage for Firebase: a path in the bucket, kept as a file
 * under the FirebaseStorage stand-in's folder. Its download URL is a file: Uri that Glide loads; the
 * token in it changes with each upload, as the service's does.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file(), bytes);
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) {
            // Failures here are FileNotFoundException, while Cloud Storage for Firebase reports a
            // missing object as a StorageException.
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file).buildUpon()
                .appendQueryParameter("alt", "media")
                .appendQueryParameter("token", String.valueOf(file.lastModified()))
                .build());
    }

    public Task<Void> delete() {
        if (!file().delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(null);
    }

    private File file() {
        return new File(FirebaseStorage.root(), path);
    }
}
