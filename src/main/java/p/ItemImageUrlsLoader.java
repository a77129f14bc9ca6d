package p;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/** Lets Glide load an item's image: the thumbnail, or the original when there is no thumbnail. */
public class ItemImageUrlsLoader implements ModelLoader<ItemImageUrls, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ItemImageUrls model, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey(model), new StorageReferenceLoader.BytesFetcher(model.getReferences()));
    }

    @Override
    public boolean handles(@NonNull ItemImageUrls model) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<ItemImageUrls, InputStream> {
        @NonNull
        @Override
        public ModelLoader<ItemImageUrls, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ItemImageUrlsLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
