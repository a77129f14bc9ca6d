// Stand-in for Firebase Cloud Storage's StorageReference: a path in the in-process FirebaseStorage.
// An upload completes with the metadata it was given.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.objects.get(path);
        }
        if (bytes == null) return Tasks.forException(new FileNotFoundException("Object does not exist at location " + path));
        if (bytes.length > maxDownloadSizeBytes) return Tasks.forException(new IOException("Object " + path + " is larger than " + maxDownloadSizeBytes + " bytes"));
        return Tasks.forResult(bytes.clone());
    }

    /**
     * This completes at once with the metadata it was given, unlike Firebase, whose putBytes
     * returns an UploadTask that uploads in the background.
     */
    public Task<StorageMetadata> putBytes(byte[] bytes, StorageMetadata metadata) {
        synchronized (storage) {
            storage.objects.put(path, bytes.clone());
        }
        return Tasks.forResult(metadata);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).storage == storage && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "gs:///" + path;
    }
}
