/*
 * Fetches and sets the Uber store status through the backend. Both public calls build their
 * request parameters and pass them to send. send checks the network and the auth token, builds the
 * full URL and adds the auth and identity headers, then issues a GET or a POST on one of two
 * shared clients. The result reaches the caller's PairCallback as (JSON, null) on success or
 * (null, message) on failure.
 */
package api;

import android.text.TextUtils;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.alrirel.pos.core.ApplicationEx;
import com.flexi.pos.steward.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uber store status calls, sent to the backend under R.string.base_url with the same guards,
 * headers and response handling as BackendApi.
 */
public class ApiClient {
    private static final Logger log = LoggerFactory.getLogger(ApiClient.class);
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static ApiClient instance;
    /**
     * Each client is kept for the life of the instance, so headers added to it in send stay on it
     * between calls; every call adds the same four header names again before sending.
     */
    private final AsyncHttpClient asyncClient = new AsyncHttpClient();
    private final AsyncHttpClient syncClient = new SyncHttpClient();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    // Calls back (status JSON, whose "status" is "Online" or the paused state, error).
    public void getUberStoreStatus(BackendApi.PairCallback callback) {
        log.info("getUberStoreStatus");
        send("uber/storestatus", new RequestParams(), false, "getUberStoreStatus", callback);
    }

    // isOnline is the state before the toggle: true pauses new orders until pausedUntilMillis for
    // the reason, false resumes them. Calls back (response JSON, error).
    public void setUberStoreStatus(boolean isOnline, long pausedUntilMillis, String reason, BackendApi.PairCallback callback) {
        log.info("setUberStoreStatus - isOnline: {}, pausedUntil: {}, reason: {}", isOnline, pausedUntilMillis, reason);
        RequestParams params = new RequestParams();
        params.put("isOnline", isOnline);
        params.put("pausedUntil", pausedUntilMillis);
        params.put("reason", reason);
        send("uber/setstorestatus", params, true, "setUberStoreStatus", callback);
    }

    private void send(String url, RequestParams params, boolean post, String name, BackendApi.PairCallback callback) {
        // When offline, the callback gets the localized no_network text at once and nothing is
        // sent.
        if (!BackendApi.getInstance().isOnline()) {
            callback.accept(null, ApplicationEx.getInstance().getString(R.string.no_network));
            return;
        }
        final String authToken = ApplicationEx.getAuthToken();
        // The literal text "null" counts as a missing token, just like an empty one.
        if (TextUtils.isEmpty(authToken) || "null".equals(authToken)) {
            log.warn("Auth token is empty: " + authToken);
            callback.accept(null, ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
            return;
        }

        // url is appended with no separator, so base_url must end where the path begins, e.g.
        // base_url + "uber/storestatus".
        final String fullUrl = ApplicationEx.getAppContext().getString(R.string.base_url) + url;
        final BackendApi.JsonObjectHandler handler = new BackendApi.JsonObjectHandler() {
            @Override
            public void onJsonObject(int statusCode, Header[] headers, JSONObject response) {
                callback.accept(response, null);
            }

            @Override
            protected void onError(String error, int statusCode) {
                log.warn("{} failed. error: {}, status: {}", name, error, statusCode);
                callback.accept(null, error);
            }
        };
        handler.startMetric(fullUrl, post ? "POST" : "GET");
        // Calls made on the main thread use the async client. Calls from other threads use
        // SyncHttpClient, which blocks, so there the callback has run by the time send returns.
        final AsyncHttpClient client = PosHelper.isMainThread() ? asyncClient : syncClient;
        client.addHeader("Authorization", "Bearer " + authToken);
        client.addHeader("user", ApplicationEx.getUserName());
        client.addHeader("clientId", PosHelper.toStringOrEmpty(ApplicationEx.getCompanyName()));
        client.addHeader("deviceId", PosHelper.getDeviceId());
        if (post) {
            client.post(fullUrl, params, handler);
        } else {
            client.get(fullUrl, params, handler);
        }
    }
}
