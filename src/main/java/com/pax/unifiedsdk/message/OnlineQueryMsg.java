/*
 * Defines a request and response pair that share type code 17, with the request carrying a single
 * voucher number. toBundle lets the base class write first and then stores the voucher number as
 * an int under request_voucher_no. The package-private Bundle constructor calls fromBundle, which
 * reads that key back after the base fields. Response adds no fields and is rebuilt from a Bundle
 * the same way.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class OnlineQueryMsg {
    private OnlineQueryMsg(){}

    public static class Request extends BaseRequest {
        /**
         * Make sure the voucher No. is within the range of [0-999999].
         */
        @IntRange(from = 0, to = 999999)
        private int voucherNo;

        public Request() {
        }

        @Override
        int getType() {
            return 17;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            super.fromBundle(data);

            voucherNo = BundleReader.readInt(data, "request_voucher_no");
        }

        public int getVoucherNo() {
            return voucherNo;
        }

        /**
         * Set voucher No., the range of [0-999999].
         *
         * @param voucherNo voucher No.
         */
        public void setVoucherNo(int voucherNo) {
            this.voucherNo = voucherNo;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            super.toBundle(data);

            data.putInt("request_voucher_no", voucherNo);

            return data;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "voucherNo=" + voucherNo +
                    '}';
        }

        Request(Bundle data) {
            super();
            fromBundle(data);
        }
    }

    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected int getType() {
            // Must equal Request.getType so that both sides are recognised as the same message
            // pair.
            return 17;
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        public Response(Bundle data) {
            super();
            fromBundle(data);
        }
    }
}
