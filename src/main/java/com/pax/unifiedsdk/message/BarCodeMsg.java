/*
 * Request and response pair for command type 16, which TransApiImpl and MessageUtils map to these
 * classes. Request adds an amount and a currency code to the base bundle under request_amount and
 * request_currency_code. Response adds nothing to TransResponse beyond its type. Both checkArgs
 * methods return true, so the @IntRange bounds on amount act only as lint hints and are not
 * enforced at runtime.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class BarCodeMsg {
    private BarCodeMsg() {
    }

    public static class Request extends BaseRequest {
        @IntRange(from = 0L, to = 9999999999L)
        private long amount;
        private String currencyCode;

        public Request() {
        }

        /**
         * Package-private; MessageUtils.generateRequest builds requests from an incoming Intent
         * through this constructor.
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        public long getAmount() { return amount; }

        public String getCurrencyCode() { return currencyCode; }

        public void setAmount(@IntRange(from = 0L, to = 9999999999L) long amount) { this.amount = amount; }

        public void setCurrencyCode(String currencyCode) { this.currencyCode = currencyCode; }

        @Override
        int getType() {
            return 16;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle bundle) {
            // The base request fields are read first, then the two barcode fields.
            super.fromBundle(bundle);
            amount = BundleReader.getLong(bundle, "request_amount");
            currencyCode = BundleReader.getString(bundle, "request_currency_code");
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle bundle) {
            // Writes the base fields before the amount and currency, and returns the same bundle
            // it was given.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("request_currency_code", currencyCode);
            return bundle;
        }

        @Override
        public String toString() {
            return "Request{" +
                    "amount=" + amount +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }

    public static class Response extends TransResponse {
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
            return 16;
        }
    }
}
