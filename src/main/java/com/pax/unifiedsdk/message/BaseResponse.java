/*
 * Holds the fields every response shares: result code, message, app id and an optional extra
 * bundle, with their bundle keys. Subclasses supply getType and checkArgs. toBundle writes getType
 * under command_type, the key TransApiImpl.onResult reads to pick the Response class. fromBundle
 * reads back only the other four fields, since the type is fixed by each subclass.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.Serializable;

public abstract class BaseResponse implements Serializable {
    private int rspCode;
    private String rspMsg;
    private String appId;
    private Bundle extraBundle;

    protected abstract int getType();

    protected abstract boolean checkArgs();

    void fromBundle(Bundle bundle) {
        rspCode = BundleReader.readInt(bundle, "response_code");
        rspMsg = BundleReader.getString(bundle, "response_message");
        appId = BundleReader.getString(bundle, "app_id");
        extraBundle = bundle.getBundle("response_extra_bundle");
    }

    public String getAppId() {
        return appId;
    }

    public Bundle getExtraBundle() {
        return extraBundle;
    }

    public int getRspCode() {
        return rspCode;
    }

    public String getRspMsg() {
        return rspMsg;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExtraBundle(Bundle extraBundle) {
        this.extraBundle = extraBundle;
    }

    public void setRspCode(int rspCode) {
        this.rspCode = rspCode;
    }

    public void setRspMsg(String rspMsg) {
        this.rspMsg = rspMsg;
    }

    @NonNull
    Bundle toBundle(@NonNull Bundle bundle) {
        bundle.putInt("command_type", getType());
        bundle.putInt("response_code", rspCode);
        bundle.putString("response_message", rspMsg);
        bundle.putString("app_id", appId);
        bundle.putBundle("response_extra_bundle", extraBundle);
        return bundle;
    }
}
