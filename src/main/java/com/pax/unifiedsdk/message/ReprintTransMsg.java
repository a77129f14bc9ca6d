package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Request and response pair for command type 6 (reprint of a transaction).
 */
public final class ReprintTransMsg {
    private ReprintTransMsg() {
    }

    public static class Request extends BaseRequest {
        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        int getType() {
            return 6;
        }

        @Override
        public boolean checkArgs() {
            return true;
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
            return 6;
        }
    }
}
