/*
 * Request and response pair for command type 13. The request carries a fileType stored under
 * request_download_file, and the response carries only the base fields. The Type constants are 1,
 * 2 and 4, and the default 7 equals EMV_FILE | CLSS_FILE | UI_FILE.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class FileDownloadMsg {
    private FileDownloadMsg() {
    }

    public static class Request extends BaseRequest {
        public static final int EMV_FILE = 1;
        public static final int CLSS_FILE = 2;
        public static final int UI_FILE = 4;
        private int fileType = 7;
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({EMV_FILE, CLSS_FILE, UI_FILE})
        public @interface Type {}

        public Request() {
        }

        public int getFileType() {
            return fileType;
        }

        public void setFileType(@Type int fileType) {
            this.fileType = fileType;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        int getType() {
            return 13;
        }

        /**
         * fileType is read here, after fromBundle, because this class doesn't override fromBundle.
         * Calling MessageUtils.fromBundle on an existing request therefore leaves fileType
         * unchanged.
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
            fileType = BundleReader.readInt(bundle, "request_download_file");
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle bundle) {
            // Writes the base fields first and adds fileType after them.
            super.toBundle(bundle);
            bundle.putInt("request_download_file", fileType);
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
            return 13;
        }
    }
}
