/*
 * Pushes receipts to a display on the local network over HTTP on port 3000, with all requests
 * going through one static AsyncHttpClient. The display address is read from default shared
 * preferences the first time showReceipt runs. pairDisplay uses only its argument, posts this
 * terminal's sequence number to /pair and reports the outcome through a PrintResult. showReceipt
 * adds totals, the payment flag and each item's net amount to the receipt JSON and posts it to
 * /showreceipt without waiting for an answer.
 */
package app.elvenix;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import receipt.pricing.AmountCalculator;
import receipt.pricing.DefaultAmountCalculator;

import app.cache.PrintResult;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LanCustomerDisplay {

    private final static Logger log = LoggerFactory.getLogger(LanCustomerDisplay.class);

    /**
     * Shared by pairing and receipt sends, so its settings and the headers added to it apply to
     * every request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Stays null until preferences are read; a null or empty value turns showReceipt into a no-op.
     */
    private static String ip = null;
    /**
     * Once set, preferences are not read again, so a changed address takes effect only after
     * loadIpFromPreferences is called again.
     */
    private static boolean initialized = false;

    static {
        // Two connections at most, up to 5 retries 1000 ms apart, and 12 seconds for both
        // connecting and the response.
        client.setMaxConnections(2);
        client.setMaxRetriesAndTimeout(5, 1000);
        client.setTimeout(12 * 1000);
        client.setConnectTimeout(12 * 1000);
    }

    /**
     * Sets initialized even when no address is stored, so a missing address is not looked up again
     * on later receipts.
     */
    public static void loadIpFromPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
        ip = prefs.getString("CUSTOMER_DISPLAY_IP", null);
        initialized = true;
    }

    public static PrintResult pairDisplay(String ip) {
        // Built by string concatenation, so the sequence number is inserted into the JSON without
        // escaping.
        String requestData = "{\"terminalId\": \"" + PosHelper.getDeviceSequenceNumber() + "\"}";
        client.addHeader("Content-Type", "application/json");
        AbstractHttpEntity entity = new ByteArrayEntity(requestData.getBytes(StandardCharsets.UTF_8));
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        // Returned before the request finishes; callers learn the outcome only when a handler
        // callback resolves or rejects it.
        PrintResult result = new PrintResult();

        client.post(ApplicationEx.getAppContext(), "http://" + ip + ":3000/pair", entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                log.warn("Lan display pair failed. {}", throwable.getLocalizedMessage());
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // A zero status or a missing body means no usable HTTP reply and gives the generic
                // connect message; otherwise the server's "error" field is shown, or
                // unexpected_error when that field is absent.
                if (statusCode != 0 && errorResponse != null) {
                    String error;
                    try {
                        error = errorResponse.getString("error");
                    } catch (JSONException e) {
                        log.warn("Error: {}", e.getLocalizedMessage(), e);
                        error = ApplicationEx.getAppContext().getString(R.string.unexpected_error);
                    }
                    log.warn("Error: {}", error);
                    result.reject(error);
                } else {
                    result.reject(ApplicationEx.getAppContext().getString(R.string.failed_to_connect_to_customer_display));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                result.resolve(null);
            }
        });
        return result;
    }

    /**
     * Posts to the stored address and only logs failures, so the sale continues whether or not the
     * display is reachable.
     */
    private static void sendReceipt(String data) {
        client.addHeader("Content-Type", "application/json");
        AbstractHttpEntity entity = new ByteArrayEntity(data.getBytes(StandardCharsets.UTF_8));
        entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        client.post(ApplicationEx.getAppContext(), "http://" + ip + ":3000/showreceipt", entity, "application/json", new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                log.warn("Lan display send failed. {}", throwable.getLocalizedMessage());
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
    }


    /**
     * Called with the current receipt state; paymentComplete is passed to the display as a plain
     * flag in the JSON.
     */
    public static void showReceipt(Receipt receipt, boolean paymentComplete) {
        if (!initialized) {
            loadIpFromPreferences();
        }

        if (TextUtils.isEmpty(ip))
            return;

        try {
            JSONObject json = receipt.toJson();
            // All three totals use ALL_ITEMS, so the display sees the same whole-receipt figures
            // the calculator gives elsewhere.
            json.put("netTotal", DefaultAmountCalculator.INSTANCE.totalAmount(receipt, AmountCalculator.PriceType.ALL_ITEMS));
            json.put("totalDiscounts", DefaultAmountCalculator.INSTANCE.discountTotal(receipt, AmountCalculator.PriceType.ALL_ITEMS));
            json.put("totalServiceCharge", DefaultAmountCalculator.INSTANCE.serviceChargeTotal(receipt, AmountCalculator.PriceType.ALL_ITEMS));
            json.put("paymentComplete", paymentComplete);

            // The array belongs to json, so the netAmount written into each item object appears in
            // the string sent below.
            JSONArray itemsArray = json.getJSONArray("items");
            int length = itemsArray.length();

            for (int i = 0; i < length; i++) {
                JSONObject itemJson = itemsArray.getJSONObject(i);
                // Each item is rebuilt from its JSON because itemTotal needs a ReceiptItem, not
                // the JSON object.
                ReceiptItem item = ReceiptItem.fromJson(itemJson);
                itemJson.put("netAmount", DefaultAmountCalculator.INSTANCE.itemTotal(receipt, item, true));
            }

            sendReceipt(json.toString());
        } catch (Exception e) {
            log.warn("Failed to show receipt in lan customer display. {}", e.getLocalizedMessage(), e);
        }
    }
}
