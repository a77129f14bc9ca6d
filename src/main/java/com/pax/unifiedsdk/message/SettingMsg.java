package com.pax.unifiedsdk.message;

import android.os.Bundle;

/**
 * Request and response pair for command type 11 (settings).
 */
public final class SettingMsg {
    private SettingMsg() {
    }

    public static class Request extends BaseRequest {
        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        int getType() {
            return 11;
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
            return 11;
        }
    }
}
