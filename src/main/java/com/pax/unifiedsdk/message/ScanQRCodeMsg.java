/*
 * Declares a request and response under type code 15, with the request carrying an amount and a
 * currency code. Request.toBundle stores them after the base fields under request_amount and
 * request_currency_code. fromBundle, which the package-private Bundle constructor calls, reads
 * them back from the same keys. The request has the same fields and keys as the type-1 pair in
 * PreAuthMsg, so the type code is what distinguishes them. Response adds no fields.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class ScanQRCodeMsg {
    private ScanQRCodeMsg(){}

    public static class Request extends BaseRequest {
        /**
         * Make sure the amount is within the range of [0-9999999999].
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        private String currencyCode;

        public Request() {
        }

        @Override
        int getType() {
            return 15;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            super.fromBundle(data);

            amount = BundleReader.getLong(data, "request_amount");
            currencyCode =  BundleReader.getString(data, "request_currency_code");
        }

        public long getAmount() {
            return amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        /**
         * Set amount, the range of [0-9999999999].
         * @param amount amount
         */
        public void setAmount(@IntRange(from = 0 , to = 9999999999L) long amount) {
            this.amount = amount;
        }

        /**
         * @param currencyCode currencyCode
         */
        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            super.toBundle(data);

            data.putLong("request_amount", amount);
            data.putString("request_currency_code", currencyCode);

            return data;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "amount=" + amount +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }

        /**
         * Package-private, so only code in this package can build a request from a Bundle.
         */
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
            return 15;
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
