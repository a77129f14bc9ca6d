/*
 * Public static entry points that forward to the checkArgs, fromBundle, getType and toBundle hooks
 * of BaseRequest and BaseResponse. Several of these hooks are protected or package-private, so
 * code outside this package reaches them through here. generateRequest is the receiving-side
 * counterpart of TransApiImpl.onResult: it picks a Request class from the command_type extra of an
 * incoming Intent.
 */
package com.pax.unifiedsdk.message;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class MessageUtils {
    public static boolean checkArgs(@NonNull BaseRequest req) {
        return req.checkArgs();
    }

    public static void fromBundle(@NonNull BaseRequest req, Bundle bundle) {
        req.fromBundle(bundle);
    }

    /**
     * data must not be null, or getIntExtra throws NullPointerException. A missing or unknown
     * command_type returns null. The Request(Bundle) constructors shown are package-private, so
     * code outside the package creates requests from an Intent only through this method.
     */
    public static BaseRequest generateRequest(Intent data) {
        BaseRequest req = null;
        // For example, command_type 9 builds a CommConnectMsg.Request, which reads
        // request_connect_default and request_connect_comm from the extras.
        int command_type = data.getIntExtra("command_type", 0);
        switch (command_type) {
            case 1:
                req = new PreAuthMsg.Request(data.getExtras());
                break;
            case 2:
                req = new SaleMsg.Request(data.getExtras());
                break;
            case 3:
                req = new VoidMsg.Request(data.getExtras());
                break;
            case 4:
                req = new RefundMsg.Request(data.getExtras());
                break;
            case 5:
                req = new SettleMsg.Request(data.getExtras());
                break;
            case 6:
                req = new ReprintTransMsg.Request(data.getExtras());
                break;
            case 7:
                req = new ReprintTotalMsg.Request(data.getExtras());
                break;
            case 8:
                req = new OfflineMsg.Request(data.getExtras());
                break;
            case 9:
                req = new CommConnectMsg.Request(data.getExtras());
                break;
            case 10:
                req = new CommDisconnectMsg.Request(data.getExtras());
                break;
            case 11:
                req = new SettingMsg.Request(data.getExtras());
                break;
            case 12:
                req = new PrintBitmapMsg.Request(data.getExtras());
                break;
            case 13:
                req = new FileDownloadMsg.Request(data.getExtras());
                break;
            case 14:
                req = new ShowPageMsg.Request(data.getExtras());
                break;
            case 15:
                req = new ScanQRCodeMsg.Request(data.getExtras());
                break;
            case 16:
                req = new BarCodeMsg.Request(data.getExtras());
                break;
            case 17:
                req = new OnlineQueryMsg.Request(data.getExtras());
                break;
            default:
                break;
        }

        return req;
    }

    public static int getType(@NonNull BaseRequest req) {
        return req.getType();
    }

    @NonNull
    public static Bundle toBundle(@NonNull BaseRequest req, @NonNull Bundle bundle) {
        return req.toBundle(bundle);
    }

    /**
     * These overloads mirror the request ones, and Java chooses between them by the static type of
     * the argument.
     */
    public static boolean checkArgs(@NonNull BaseResponse resp) {
        return resp.checkArgs();
    }

    public static void fromBundle(@NonNull BaseResponse resp, Bundle bundle) {
        resp.fromBundle(bundle);
    }

    public static int getType(@NonNull BaseResponse resp) {
        return resp.getType();
    }

    @NonNull
    public static Bundle toBundle(@NonNull BaseResponse resp, @NonNull Bundle bundle) {
        return resp.toBundle(bundle);
    }
}
