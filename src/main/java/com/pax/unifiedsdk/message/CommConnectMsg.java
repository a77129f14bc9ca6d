/*
 * Request and response pair for command type 9. The request carries a connection type from the
 * Type constants and a default flag, stored under request_connect_comm and
 * request_connect_default. The response carries only the base fields. commType starts at USB (2)
 * for requests built with the no-argument constructor, while fromBundle replaces it with whatever
 * is read from the bundle.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class CommConnectMsg {
    private CommConnectMsg() {
    }


    public static class Request extends BaseRequest {
        public static final int BLUETOOTH = 1;
        public static final int USB = 2;
        public static final int WIFI = 3;
        public static final int IPC = 4;
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({BLUETOOTH, USB, WIFI, IPC})
        public @interface Type {}

        private boolean isDefault;
        private int commType = 2;

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        public int getCommType() {
            return commType;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setCommType(@Type int commType) {
            this.commType = commType;
        }

        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }

        @Override
        int getType() {
            return 9;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle bundle) {
            // The base request fields are read before the two connect fields.
            super.fromBundle(bundle);
            isDefault = BundleReader.readBoolean(bundle, "request_connect_default");
            commType = BundleReader.readInt(bundle, "request_connect_comm");
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            bundle.putBoolean("request_connect_default", isDefault);
            bundle.putInt("request_connect_comm", commType);
            return bundle;
        }
    }

    public static class Response extends BaseResponse {
        public Response() {
        }

        public Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        @Override
        protected int getType() {
            return 9;
        }
    }
}
