/*
 * Pairs a request and response under type code 1, with the request carrying an amount and a
 * currency code. toBundle writes the base fields first and then request_amount and
 * request_currency_code. On the other side, the package-private constructor delegates to
 * fromBundle, which reads the same keys. The request has no tip field, so a request_tip_amount
 * entry in the Bundle is never read.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class PreAuthMsg {
    private PreAuthMsg(){}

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
            return 1;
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
            // Writes the base fields first so this subclass's keys are added to the same Bundle,
            // which is then returned for chaining.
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
            return 1;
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
