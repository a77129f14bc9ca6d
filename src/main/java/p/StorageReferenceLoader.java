package p;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Lets Glide load a Firebase Storage reference's bytes. */
public class StorageReferenceLoader implements ModelLoader<StorageReference, InputStream> {
    // The same limit EditItemActivity uses for item images.
    private static final long MAX_IMAGE_BYTES = 5000000;

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference model, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new BytesFetcher(model));
    }

    @Override
    public boolean handles(@NonNull StorageReference model) {
        return true;
    }

    public static class StorageReferenceFactory implements ModelLoaderFactory<StorageReference, InputStream> {
        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new StorageReferenceLoader();
        }

        @Override
        public void teardown() {
        }
    }

    /** Downloads the first reference that succeeds, trying them in order. */
    static class BytesFetcher implements DataFetcher<InputStream> {
        private final StorageReference[] references;
        private volatile boolean cancelled;

        BytesFetcher(StorageReference... references) {
            this.references = references;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            load(0, callback);
        }

        private void load(int index, DataCallback<? super InputStream> callback) {
            references[index].getBytes(MAX_IMAGE_BYTES)
                    .addOnSuccessListener(bytes -> callback.onDataReady(new ByteArrayInputStream(bytes)))
                    .addOnFailureListener(e -> {
                        if (index + 1 < references.length && !cancelled) {
                            load(index + 1, callback);
                        } else {
                            callback.onLoadFailed(e);
                        }
                    });
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
