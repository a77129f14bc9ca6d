package com.pax.unifiedsdk.factory;

import android.content.Context;
import android.content.Intent;

import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;

/**
 * Sends a request to the payment app and parses its activity result.
 */
public interface ITransAPI {
    boolean startTrans(Context context, BaseRequest req);

    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
