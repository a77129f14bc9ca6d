/*
 * Starts a payment activity for a request and turns the returned Intent into a typed response.
 * startTrans validates the request and builds an "android.pax.payment.entry" intent, adding the
 * optional category and package name as categories. It launches the intent only if some activity
 * resolves, with the request bundle plus sdk_version and app_package extras, under request code
 * 100. onResult accepts only results carrying that code and picks a Response class from the
 * command_type extra, 1 to 17, matching the type each message reports. parseResponse holds the
 * same mapping without the request-code check.
 */
package com.pax.unifiedsdk.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pax.unifiedsdk.message.BarCodeMsg;
import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.CommConnectMsg;
import com.pax.unifiedsdk.message.CommDisconnectMsg;
import com.pax.unifiedsdk.message.FileDownloadMsg;
import com.pax.unifiedsdk.message.OfflineMsg;
import com.pax.unifiedsdk.message.OnlineQueryMsg;
import com.pax.unifiedsdk.message.PreAuthMsg;
import com.pax.unifiedsdk.message.PrintBitmapMsg;
import com.pax.unifiedsdk.message.RefundMsg;
import com.pax.unifiedsdk.message.ReprintTotalMsg;
import com.pax.unifiedsdk.message.ReprintTransMsg;
import com.pax.unifiedsdk.message.SaleMsg;
import com.pax.unifiedsdk.message.ScanQRCodeMsg;
import com.pax.unifiedsdk.message.SettingMsg;
import com.pax.unifiedsdk.message.SettleMsg;
import com.pax.unifiedsdk.message.ShowPageMsg;
import com.pax.unifiedsdk.message.VoidMsg;

final class TransApiImpl implements ITransAPI {
    /**
     * command_type defaults to 0 when missing, and 0 or any unknown value yields null. Each
     * Response constructor reads the whole extras bundle.
     */
    private static BaseResponse parseResponse(@NonNull Intent data) {
        BaseResponse resp = null;
        // For example, command_type 16 builds a BarCodeMsg.Response and 9 builds a
        // CommConnectMsg.Response.
        int command_type = data.getIntExtra("command_type", 0);
        switch (command_type) {
            case 1:
                resp = new PreAuthMsg.Response(data.getExtras());
                break;
            case 2:
                resp = new SaleMsg.Response(data.getExtras());
                break;
            case 3:
                resp = new VoidMsg.Response(data.getExtras());
                break;
            case 4:
                resp = new RefundMsg.Response(data.getExtras());
                break;
            case 5:
                resp = new SettleMsg.Response(data.getExtras());
                break;
            case 6:
                resp = new ReprintTransMsg.Response(data.getExtras());
                break;
            case 7:
                resp = new ReprintTotalMsg.Response(data.getExtras());
                break;
            case 8:
                resp = new OfflineMsg.Response(data.getExtras());
                break;
            case 9:
                resp = new CommConnectMsg.Response(data.getExtras());
                break;
            case 10:
                resp = new CommDisconnectMsg.Response(data.getExtras());
                break;
            case 11:
                resp = new SettingMsg.Response(data.getExtras());
                break;
            case 12:
                resp = new PrintBitmapMsg.Response(data.getExtras());
                break;
            case 13:
                resp = new FileDownloadMsg.Response(data.getExtras());
                break;
            case 14:
                resp = new ShowPageMsg.Response(data.getExtras());
                break;
            case 15:
                resp = new ScanQRCodeMsg.Response(data.getExtras());
                break;
            case 16:
                resp = new BarCodeMsg.Response(data.getExtras());
                break;
            case 17:
                resp = new OnlineQueryMsg.Response(data.getExtras());
                break;
            default:
                break;
        }

        return resp;
    }

    @Override
    public final BaseResponse onResult(int requestCode, int resultCode, Intent data) {
        BaseResponse resp = null;
        // 100 must match the request code that startTrans passes to startActivityForResult.
        if (requestCode == 100 && data != null) {
            int command_type = data.getIntExtra("command_type", 0);
            switch (command_type) {
                case 1:
                    resp = new PreAuthMsg.Response(data.getExtras());
                    break;
                case 2:
                    resp = new SaleMsg.Response(data.getExtras());
                    break;
                case 3:
                    resp = new VoidMsg.Response(data.getExtras());
                    break;
                case 4:
                    resp = new RefundMsg.Response(data.getExtras());
                    break;
                case 5:
                    resp = new SettleMsg.Response(data.getExtras());
                    break;
                case 6:
                    resp = new ReprintTransMsg.Response(data.getExtras());
                    break;
                case 7:
                    resp = new ReprintTotalMsg.Response(data.getExtras());
                    break;
                case 8:
                    resp = new OfflineMsg.Response(data.getExtras());
                    break;
                case 9:
                    resp = new CommConnectMsg.Response(data.getExtras());
                    break;
                case 10:
                    resp = new CommDisconnectMsg.Response(data.getExtras());
                    break;
                case 11:
                    resp = new SettingMsg.Response(data.getExtras());
                    break;
                case 12:
                    resp = new PrintBitmapMsg.Response(data.getExtras());
                    break;
                case 13:
                    resp = new FileDownloadMsg.Response(data.getExtras());
                    break;
                case 14:
                    resp = new ShowPageMsg.Response(data.getExtras());
                    break;
                case 15:
                    resp = new ScanQRCodeMsg.Response(data.getExtras());
                    break;
                case 16:
                    resp = new BarCodeMsg.Response(data.getExtras());
                    break;
                case 17:
                    resp = new OnlineQueryMsg.Response(data.getExtras());
                    break;
                default:
                    break;
            }
        }
        return resp;
    }

    @Override
    public final boolean startTrans(Context context, BaseRequest req) {
        boolean checkArgs = req.checkArgs();
        if (!checkArgs) {
            Log.e("Unified Open API", "checkArgs fail");
            return false;
        }
        String packageName = req.getPackageName();
        Intent intent = new Intent("android.pax.payment.entry");
        String category = req.getCategory();
        if (category != null && !category.isEmpty()) {
            intent.addCategory(req.getCategory());
        }
        if (packageName != null && !packageName.isEmpty()) {
            // The package name is added as an intent category, not set as the target package, so
            // only activities whose filters declare that category match.
            intent.addCategory(packageName);
        }
        PackageManager packageManager = context.getPackageManager();
        // Resolving first makes a missing payment app return false instead of failing when the
        // activity is started.
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            Bundle bundle = new Bundle();
            bundle = req.toBundle(bundle);

            // The request bundle goes in first, so the sdk_version and app_package extras put
            // afterwards overwrite any keys of the same name.
            intent.putExtras(bundle);
            intent.putExtra("sdk_version", 1);
            intent.putExtra("app_package", context.getPackageName());
            // The cast throws ClassCastException when context is not an Activity, e.g. an
            // application context.
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, 100);
        } else {
            return false;
        }
        return true;
    }
}
