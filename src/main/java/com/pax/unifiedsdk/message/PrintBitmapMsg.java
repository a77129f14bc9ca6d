/*
 * Carries a bitmap, held as a string, under type code 12, together with a response that has no
 * fields of its own. Request writes and reads the string under request_bitmap after the base
 * fields. Its Response extends BaseResponse rather than TransResponse as the payment messages do.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.NonNull;

public final class PrintBitmapMsg {
    private PrintBitmapMsg(){}

    public static class Request extends BaseRequest {
        /**
         * The bitmap data.
         */
        private String bitmap;

        public Request() {
        }

        @Override
        int getType() {
            return 12;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            super.fromBundle(data);

            bitmap = BundleReader.getString(data, "request_bitmap");
        }

        public String getBitmap() {
            return bitmap;
        }

        /**
         * Set bitmap.
         * @param bitmap bitmap
         */
        public void setBitmap(String bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            super.toBundle(data);

            data.putString("request_bitmap", bitmap);

            return data;
        }

        @Override
        public String toString() {
            // Appends the full bitmap string to the base description, so the output grows with the
            // size of the bitmap.
            return super.toString() + " " + bitmap;
        }

        Request(Bundle data) {
            super();
            fromBundle(data);
        }
    }

    public static class Response extends BaseResponse {
        public Response() {
        }

        @Override
        protected int getType() {
            return 12;
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        /**
         * Rebuilds a response from a received Bundle by running fromBundle.
         */
        public Response(Bundle data) {
            super();
            fromBundle(data);
        }
    }
}
