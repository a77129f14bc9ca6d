/*
 * Models a request and response pair under type code 2, whose request carries an amount, a tip
 * amount and a currency code. toBundle writes the base fields and then those three values under
 * request_amount, request_tip_amount and request_currency_code. fromBundle reads the same keys
 * back in the same order, and the package-private Bundle constructor calls it. The fields and keys
 * are identical to the type-8 pair in OfflineMsg, so only the type code tells the two requests
 * apart.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class SaleMsg {
    private SaleMsg(){}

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
            return 2;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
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
            fromBundle(data);
        }
    }

    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected int getType() {
            return 2;
        }

        @Override
        protected boolean checkArgs() {
            return true;
        }

        /**
         * Used on the receiving side to turn a Bundle back into a response.
         */
        public Response(Bundle data) {
            super();
            fromBundle(data);
        }
    }
}
