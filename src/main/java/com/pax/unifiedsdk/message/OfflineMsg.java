/*
 * Groups a request and a response that both carry type code 8 and travel as Android Bundles. A
 * caller fills Request through its setters and calls toBundle, which lets the base class write its
 * fields and then adds amount, tip amount and currency code under fixed keys. The receiving side
 * rebuilds the request with the package-private Bundle constructor, which runs fromBundle to read
 * the same keys back. Response adds no fields of its own and is rebuilt from a Bundle the same
 * way.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class OfflineMsg {
    /**
     * Private constructor: the outer class only namespaces Request and Response and is never
     * instantiated.
     */
    private OfflineMsg(){}

    public static class Request extends BaseRequest {
        /**
         * Make sure the amount is within the range of [0-9999999999].
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        private String currencyCode;

        /**
         * Make sure the tip amount is within the range of [0-9999999999].
         */
        @IntRange(from = 0, to = 9999999999L)
        private long tipAmount;

        public Request() {
        }

        @Override
        int getType() {
            // Request and Response both return type 8, and the two must stay equal.
            return 8;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            // Base fields are read first; the keys below must match the ones toBundle writes
            // exactly, or the values will not round-trip.
            super.fromBundle(data);

            amount = BundleReader.getLong(data, "request_amount");
            tipAmount =  BundleReader.getLong(data, "request_tip_amount");
            currencyCode =  BundleReader.getString(data, "request_currency_code");
        }

        public long getAmount() {
            return amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public long getTipAmount() {
            return tipAmount;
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

        /**
         * Set tip amount, the range of [0-9999999999].
         * @param tipAmount tip amount
         */
        public void setTipAmount(@IntRange(from = 0 , to = 9999999999L) long tipAmount) {
            this.tipAmount = tipAmount;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            super.toBundle(data);

            data.putLong("request_amount", amount);
            data.putLong("request_tip_amount", tipAmount);
            data.putString("request_currency_code", currencyCode);

            return data;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "amount=" + amount +
                    ", tipAmount=" + tipAmount +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }

        Request(Bundle data) {
            super();
            // Runs fromBundle during construction, so every field is filled from the Bundle before
            // the object is returned.
            fromBundle(data);
        }
    }

    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected int getType() {
            return 8;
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
