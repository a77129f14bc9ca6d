/*
 * Carries a page name, a timeout and a PageInfo holding a string map, tagged with type code 14,
 * together with a response that has no fields. toBundle stores PageInfo as a Serializable
 * alongside the name and timeout. fromBundle reads all three back and casts the serialized value
 * to PageInfo. The response extends BaseResponse.
 */
package com.pax.unifiedsdk.message;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Map;

public final class ShowPageMsg {
    private ShowPageMsg(){}

    public static class Request extends BaseRequest {
        /**
         * These fields are package-private, so classes in this package can read or set them
         * without going through the accessors.
         */
        PageInfo pageInfo;
        String pageName;
        int timeout;

        public Request() {
            pageInfo = new PageInfo();
        }

        @Override
        int getType() {
            return 14;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        void fromBundle(Bundle data) {
            super.fromBundle(data);

            // Replaces the default PageInfo with whatever is stored. Bundle.getSerializable
            // returns null for a missing key, and the cast throws ClassCastException if a
            // different type is stored.
            pageInfo = (PageInfo)data.getSerializable("request_page");
            pageName = BundleReader.getString(data, "request_page_name");
            timeout = BundleReader.readInt(data, "request_page_timeout");
        }

        public PageInfo getPageInfo() {
            return pageInfo;
        }

        public String getPageName() {
            return pageName;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setPageInfo(PageInfo pageInfo) {
            this.pageInfo = pageInfo;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        @Override
        @NonNull
        public Bundle toBundle(@NonNull Bundle data) {
            super.toBundle(data);

            // Serializing PageInfo requires its map to be serializable as well, as HashMap is;
            // otherwise writing the Bundle to a parcel fails.
            data.putSerializable("request_page", pageInfo);
            data.putString("request_page_name", pageName);
            data.putInt("request_page_timeout", timeout);

            return data;
        }

        Request(Bundle data) {
            super();
            // Set before fromBundle, which then overwrites it with the stored value.
            pageInfo = new PageInfo();
            fromBundle(data);
        }

        public static class PageInfo implements Serializable {
            private Map<String, String> pageInfoMap;

            public Map<String, String> getPageInfoMap() {
                return pageInfoMap;
            }

            public void setPageInfoMap(Map<String, String> pageInfoMap) {
                this.pageInfoMap = pageInfoMap;
            }
        }
    }

    public static class Response extends BaseResponse {
        public Response() {
        }

        @Override
        protected int getType() {
            return 14;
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
