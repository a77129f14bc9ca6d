package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Holds the fields common to every request. toBundle() writes getType() as command_type, and
 * fromBundle() takes the sender's package from the app_package extra.
 */
public abstract class BaseRequest {
    private String category;
    private String packageName;

    abstract int getType();

    public abstract boolean checkArgs();

    void fromBundle(Bundle bundle) {
        packageName = BundleReader.getString(bundle, "app_package");
    }

    @NonNull
    public Bundle toBundle(@NonNull Bundle bundle) {
        bundle.putInt("command_type", getType());
        return bundle;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
