/*
 * Describes a request and response under type code 4, where the request refers back to an earlier
 * transaction by its reference number and date-time, alongside an amount and a currency code.
 * toBundle adds these four values under request_ keys after the base fields, and fromBundle reads
 * exactly those keys back, so the two methods must be changed together. The package-private Bundle
 * constructor runs fromBundle. Response adds nothing beyond a Bundle constructor and its type
 * code.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public final class RefundMsg {
    private RefundMsg(){}

    public static class Request extends BaseRequest {
        /**
         * Make sure the amount is within the range of [0-9999999999].
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        /**
         * Original reference No.
         */
        private String orgRefNo;

        /**
         * Original transaction date time.
         */
        private String orgDate;

        private String currencyCode;

        public Request() {
        }

        @Override
        int getType() {
            return 4;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            super.fromBundle(data);

            amount = BundleReader.getLong(data, "request_amount");
            orgRefNo =  BundleReader.getString(data, "request_org_ref_no");
            orgDate =  BundleReader.getString(data, "request_org_date");
            currencyCode =  BundleReader.getString(data, "request_currency_code");
        }

        public long getAmount() {
            return amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getOrgDate() {
            return orgDate;
        }

        public String getOrgRefNo() {
            return orgRefNo;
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
         * Set original transaction date time.
         * @param orgDate original transaction date time
         */
        public void setOrgDate(String orgDate) {
            this.orgDate = orgDate;
        }

        /**
         * Set original reference No.
         * @param orgRefNo original reference No.
         */
        public void setOrgRefNo(String orgRefNo) {
            this.orgRefNo = orgRefNo;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            // Base fields go in first, then the four request keys; Bundle.putString stores a null
            // string as a null value under its key.
            super.toBundle(data);

            data.putLong("request_amount", amount);
            data.putString("request_org_ref_no", orgRefNo);
            data.putString("request_org_date", orgDate);
            data.putString("request_currency_code", currencyCode);

            return data;
        }

        @Override
        public String toString() {
            // Quotes each string field, so an empty value prints as '' and a null value as 'null'.
            return "Request{" +
                    "amount=" + amount +
                    ", orgRefNo='" + orgRefNo + '\'' +
                    ", orgDate='" + orgDate + '\'' +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }

        /**
         * Fills every field from the Bundle through fromBundle before returning.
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
            return 4;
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
