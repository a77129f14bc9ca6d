package p;

import app.util.PosHelper;

import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Item;
import com.google.firebase.storage.StorageReference;

/**
 * Glide model for an item's image: the thumbnail in Firebase Storage, with the uploaded original
 * as fallback. Equal for the same company and item, so Glide caches by item.
 */
public class ItemImageUrls {
    private final String clientId;
    private final String itemName;

    private ItemImageUrls(String clientId, String itemName) {
        this.clientId = clientId;
        this.itemName = itemName;
    }

    public static ItemImageUrls forItem(Item item) {
        return new ItemImageUrls(ApplicationEx.getCompanyName(), item.name);
    }

    public static StorageReference getImageUrl(Item item) {
        return getImageUrl(item, false);
    }

    public static StorageReference getImageUrl(Item item, boolean original) {
        return original ? PosHelper.getOriginalItemImageRef(item.name) : PosHelper.getItemImageRef(item.name);
    }

    StorageReference[] getReferences() {
        return new StorageReference[]{PosHelper.getItemImageRef(itemName), PosHelper.getOriginalItemImageRef(itemName)};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemImageUrls && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return clientId + "/" + itemName;
    }
}
