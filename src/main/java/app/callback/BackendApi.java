/*
 * Wraps every call from the app to its backend. GET requests go through getAuthorized and POST
 * requests go through postAuthorized or postForm. Each of these checks device connectivity, the
 * shared server-unreachable flag and the stored auth token before it sends anything. The request
 * goes out on one of two shared loopj clients, picked by whether the caller is on the main thread.
 * Responses come back through AppJsonHandler subclasses, which turn the library's callbacks into
 * onJsonObject, onJsonArray or onError and keep the reachability state and ping backoff up to
 * date. Results go back to callers as PairCallback, SingleCallback or PrintResult. The daily
 * summary joins one REST call with three Firestore queries.
 */
package app.callback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.test.espresso.idling.CountingIdlingResource;

import app.cache.AppDataCache;
import app.cache.PrintResult;
import app.util.PosHelper;

import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.flexi.pos.steward.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseUserMetadata;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.CashMovement;
import com.alrirel.pos.data.Company;
import com.alrirel.pos.data.CreditSettlement;
import com.alrirel.pos.data.Customer;
import com.alrirel.pos.data.DailySummary;
import com.alrirel.pos.data.Deposit;
import com.alrirel.pos.data.PendingVoid;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptPayment;
import com.alrirel.pos.data.Refund;
import com.alrirel.pos.data.Return;
import com.alrirel.pos.data.ReturnItem;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.RoomReceipt;
import com.alrirel.pos.data.StockSnapshot;
import com.alrirel.pos.data.Table;
import com.alrirel.pos.data.services.ItemService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.ClientProtocolException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PointlessBooleanExpression", "UnnecessaryLocalVariable"})
public class BackendApi {

	private static final Logger log = LoggerFactory.getLogger(BackendApi.class);

	// Counts requests that are in flight. AppJsonHandler.onStart or setRequestHeaders increments
	// it and onFinish decrements it, and the activeRequests set makes sure each handler is counted
	// once. ping reads it and refuses to run while anything is in flight; Espresso tests can also
	// wait on it.
	private static final CountingIdlingResource idlingResource = new CountingIdlingResource(BackendApi.class.getSimpleName());
	// Created eagerly when the class loads. Its constructor fills the static baseUrl, so
	// ApplicationEx must already hold a context with the base_url resource before anything touches
	// this class.
	private static BackendApi instance = new BackendApi();
	// Used by callers on the main thread. Headers added to it stay on it for every later request
	// until they are replaced or removeAllHeaders clears them.
	private static final AsyncHttpClient asyncClient = new AsyncHttpClient();
	// Used by callers off the main thread. SyncHttpClient runs the request on the calling thread
	// and blocks it, so the handler's callbacks have already run by the time get or post returns.
	private static final AsyncHttpClient syncClient = new SyncHttpClient();
	// Handler instances that are currently registered against idlingResource. Access is
	// synchronized on the set itself, because onStart, setRequestHeaders and onFinish can run on
	// different threads.
	private static final Set activeRequests = new HashSet<>();

	static {
		// Lets loopj retry a request that failed with an SSLException, within the single retry set
		// below.
		AsyncHttpClient.allowRetryExceptionClass(SSLException.class);
		// Sets the 12 s (12,000 ms) default. beginRequest raises it to 120 s while long requests
		// run, and onRequestDone puts this value back.
		BackendApi.setTimeouts(12 * 1000);
		// Allows at most two concurrent connections, with one retry after a 1000 ms pause; the
		// sync client gets the same limits.
		asyncClient.setMaxConnections(2);
		asyncClient.setMaxRetriesAndTimeout(1, 1000);
		syncClient.setMaxConnections(2);
		syncClient.setMaxRetriesAndTimeout(1, 1000);
		// Runs refreshHeaders once at class load so both clients carry the app, company and device
		// headers from their first request.
		refreshHeaders();
	}

	// Main-looper handler used only for the ping chain. ping clears every callback on it before it
	// schedules anything, so at most one retry or periodic ping is pending at a time.
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Ping backoff. It starts at 5 s, each retry doubles it up to 300 s, and any successful JSON
	// response resets it to 5 s. The waits between failed pings run 5, 10, 20, 40, 80, 160, then
	// 300 s, because 320 is capped.
	private long pingDelayMillis = 5 * 1000;
	// Time of the last status upload. sendStatus compares it with a 5 minute window; it starts at
	// 0, so the first call always sends.
	private long lastStatusSentMillis = 0;
	// Errors queued while sendStatus is throttled, keyed by the millisecond they arrived, in
	// arrival order, at most 100 entries. Two errors in the same millisecond share a key, so the
	// later message replaces the earlier one.
	private final Map pendingStatuses = new LinkedHashMap<>();
	// Static, but assigned in the constructor. Each new BackendApi rereads the resource into it.
	private static String baseUrl;
	private boolean useHttp = false;
	// Number of long requests started with beginRequest and not yet finished with onRequestDone.
	// While it is above zero the shared clients keep the 120 s timeouts.
	private AtomicInteger pendingRequests = new AtomicInteger(0);

	public BackendApi() {
		// Stores the resource value as is. buildUrl appends relative paths straight onto it, and
		// ping cuts characters off its end.
		BackendApi.baseUrl = ApplicationEx.getInstance().getApplicationContext().getString(R.string.base_url);
	}

	// Applies one value to both the response timeout and the connect timeout of both shared
	// clients. Because the clients are shared, the change affects every request started
	// afterwards, not just the caller's.
	private static void setTimeouts(int timeout) {
		asyncClient.setTimeout(timeout);
		asyncClient.setConnectTimeout(timeout);
		syncClient.setTimeout(timeout);
		syncClient.setConnectTimeout(timeout);
	}

	// Gate and dispatch for authenticated GETs. Any failed check calls responseHandler.onError
	// directly with status 0 and returns, so the handler may run before this method returns, and
	// onStart/onFinish never fire for it.
	private static void getAuthorized(String url, RequestParams params, AppJsonHandler responseHandler) {

		// With no device network, marks the server as unreachable too, so later requests fail fast
		// until a successful response clears the flag.
		if (!getInstance().isOnline()) {
			ApplicationEx.setServerUnreachable(true);
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.no_network), 0);
			return;
		}

		// While the server is flagged unreachable, the request is refused and a ping is started
		// instead. Only a successful response, from that ping or another request, clears the flag
		// and lets requests through again.
		if (ApplicationEx.isServerUnreachable()) {
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.no_network), 0);
			getInstance().ping(null);
			return;
		}

		final String authToken = ApplicationEx.getAuthToken();
		// The token is refused both when empty and when it is the four-letter string "null", the
		// value a null token turns into once it has been saved as text.
		if (TextUtils.isEmpty(authToken) || "null".equals(authToken)) {
			log.warn("Auth token is empty: " + authToken, new Throwable());
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again), 0);
			return;
		}

		final String fullUrl = buildUrl(url);
		// Starts the performance metric before sending. AppJsonHandler stops it only in the
		// successful JSON callbacks.
		responseHandler.startMetric(fullUrl, "GET");
		// Main-thread callers get the async client so the UI thread is not blocked. Background
		// callers get the sync client and wait for the response.
		final AsyncHttpClient asyncHttpClient = PosHelper.isMainThread() ? BackendApi.asyncClient : BackendApi.syncClient;
		// The token and user name are put on the shared client, so they stay there for later
		// requests on the same client, including ones that skip this gate.
		asyncHttpClient.addHeader("Authorization", "Bearer " + authToken);
		asyncHttpClient.addHeader("user", ApplicationEx.getUserName());
		asyncHttpClient.get(fullUrl, params, responseHandler);
	}

	// Plain string concatenation with no separator added. That is why the relative paths used here
	// start without a slash; any separator has to come from baseUrl.
	private static String buildUrl(String url) {
		return BackendApi.baseUrl + url;
	}

	// Tag sent as the appinfo header and app parameter. For example, app version 3.2 gives
	// "android_3.2".
	private static String appVersionTag() {
		return "android_" + ApplicationEx.getAppVersion();
	}

	private PrintResult fetchCashMovements(long fromTime, long toTime, String terminalId, String branchName) {
		// An empty branch name becomes a whereEqualTo null filter, which in Firestore matches
		// documents whose branch field is null. It does not remove the branch filter.
		Query query = PosHelper.getClientCollection("cash_movement").whereEqualTo("branch", TextUtils.isEmpty(branchName) ? null : branchName);
		// The terminal filter is added only when a terminal id is given. Without one, the query
		// covers every terminal of the branch.
		if (!TextUtils.isEmpty(terminalId)) {
			query = query.whereEqualTo("terminalId", terminalId);
		}
		// Both ends of the createdTime range are inclusive, and the query returns at most 10,000
		// documents. The PrintResult comes back at once and settles when the Firestore task
		// completes.
		return toPendingResult(query.whereGreaterThanOrEqualTo("createdTime", fromTime)
				.whereLessThanOrEqualTo("createdTime", toTime)
				.limit(10000).get(), CashMovement.class, "cash_movement");
	}

	// Selects deposits whose refundTime, not creation time, falls inside the window. Used as the
	// deposit refunds part of the day summary.
	private PrintResult fetchDepositsByRefundTime(long fromTime, long toTime, String terminalId, String branchName) {
		Query query = PosHelper.getClientCollection("deposits").whereEqualTo("branch", TextUtils.isEmpty(branchName) ? null : branchName);
		if (!TextUtils.isEmpty(terminalId)) {
			query = query.whereEqualTo("terminalId", terminalId);
		}
		return toPendingResult(query.whereGreaterThanOrEqualTo("refundTime", fromTime)
				.whereLessThanOrEqualTo("refundTime", toTime)
				.limit(10000).get(), Deposit.class, "deposits");
	}

	// Same filters as fetchDepositsByRefundTime, but the range is on the deposit's own time field.
	private PrintResult fetchDepositsByTime(long fromTime, long toTime, String terminalId, String branchName) {
		Query query = PosHelper.getClientCollection("deposits").whereEqualTo("branch", TextUtils.isEmpty(branchName) ? null : branchName);
		if (!TextUtils.isEmpty(terminalId)) {
			query = query.whereEqualTo("terminalId", terminalId);
		}
		return toPendingResult(query.whereGreaterThanOrEqualTo("time", fromTime).whereLessThanOrEqualTo("time", toTime)
				.limit(10000).get(), Deposit.class, "deposits");
	}

	public static BackendApi getInstance() {
		return instance;
	}

	// Bridges a Firestore task to a PrintResult. The listener converts the snapshot into
	// objectClass instances through handleQuerySnapshot and resolves or rejects the returned
	// result.
	private PrintResult toPendingResult(Task<QuerySnapshot> query, Class objectClass, String collectionName) {
		final PrintResult pendingResult = new PrintResult();
		query.addOnCompleteListener(task -> handleQuerySnapshot(collectionName, objectClass, pendingResult, task));
		return pendingResult;
	}

	// Asks the backend for the day summary of a time window, with branch, terminal and the two
	// optional flags. It resolves with a parsed DailySummary or rejects with a generic message.
	private PrintResult fetchSummaryRequest(long fromTime, long toTime, String branch, String terminalId, boolean includeReceipts, boolean fetchSyncedOldReceipts) {
		log.info("getDaySummary");
		RequestParams params = new RequestParams();
		params.put("startDate", fromTime);
		params.put("endDate", toTime);
		if (!TextUtils.isEmpty(branch)) {
			params.put("branch", branch);
		}
		// Each optional flag is sent only when true, so a false flag is the parameter's absence,
		// not an explicit false.
		if (includeReceipts) {
			params.put("includeReceipts", true);
		}
		if (fetchSyncedOldReceipts) {
			params.put("fetchSyncedOldReceipts", true);
		}
		if (!TextUtils.isEmpty(terminalId)) {
			params.put("terminalId", terminalId);
		}

		// Raises the timeouts to 120 s before dispatch so this request gets them. Every path of
		// the handler below calls onRequestDone to balance it, including the early gate failures,
		// which reach onError.
		beginRequest();

		final PrintResult result = new PrintResult();
		getAuthorized("dashboard/summary", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				onRequestDone();
				DailySummary parsedSummary;
				try {
					parsedSummary = DailySummary.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
					result.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
					return;
				}

				result.resolve(parsedSummary);
			}

			@Override
			protected void onError(String message, int statusCode) {
				onRequestDone();
				log.warn("Failed to get summary: error: {}, status: {}", message, statusCode);
				result.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
			}
		});
		return result;
	}

	// True only for 4xx. For example, 404 gives true, 500 gives false, and 0, which the early
	// gates and non-JSON cases use, gives false. Callers use this to tell a final rejection from a
	// failure that is worth retrying.
	public static boolean isClientError(int statusCode) {
		return statusCode >= 400 && statusCode < 500;
	}

	private static boolean isTokenFresh() {
		// 50 * 60 * 60 * 1000 is 180,000,000 ms, 50 hours. The result is true only when the server
		// is not flagged unreachable and it answered successfully within that span.
		return !ApplicationEx.isServerUnreachable() && ApplicationEx.getLastServerResponseTime() > System.currentTimeMillis() - 50 * 60 * 60 * 1000;
	}

	// Turns a finished Firestore task into the PrintResult outcome. A successful task resolves
	// with a list, which is empty when the snapshot is null or has no documents. A failed task
	// rejects with the generic message.
	private void handleQuerySnapshot(String collectionName, Class objectClass, PrintResult pendingResult, Task<QuerySnapshot> task) {
		List objects = new ArrayList<>();
		if (task.isSuccessful()) {
			QuerySnapshot result = task.getResult();
			if (result != null) {

				int count = result.size();
				// Reports only real server reads with at least one document. Reads served from the
				// local cache, and empty reads, are not logged to the backend.
				if (count > 0 && !result.getMetadata().isFromCache()) {
					logFirestoreFetch(collectionName, count);
				}

				// A document that cannot be mapped to objectClass is logged and skipped, so the
				// list can be shorter than the snapshot's size.
				for (QueryDocumentSnapshot snapshot : result) {
					try {
						objects.add(snapshot.toObject(objectClass));
					} catch (Exception e) {
						log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
					}
				}
			}
			pendingResult.resolve(objects);
		} else {
			pendingResult.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
		}
	}

	// values holds the PrintResult.all values in argument order: summary, cash movements, deposits
	// by time, deposits by refund time. Reordering the all() call breaks these casts.
	private static Object assembleSummary(PrintResult pendingResult, Object values) {
		// values is the array that PrintResult.all produced. The casts below throw if an entry has
		// another type.
		Object[] finalResult = (Object[]) values;
		DailySummary summary = (DailySummary) finalResult[0];
		summary.cashMovements = (List) finalResult[1];
		summary.deposits = (List<Deposit>) finalResult[2];
		summary.depositRefunds = (List<Deposit>) finalResult[3];
		pendingResult.resolve(summary);
		// The combined summary has already been handed to pendingResult, so the then callback
		// itself passes nothing on.
		return null;
	}

	// If any of the four parts fails, the combined result is rejected with the generic message.
	// The underlying error is only logged.
	private static void onSummaryError(PrintResult pendingResult, Object error) {
		log.warn("Error occurred. {}", error);
		pendingResult.reject(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
	}

	// Builds the table list from the serving-tables response. Tables are numbered 1..tableCount
	// and kept in a LinkedHashMap, so they come out in ascending order. For example, tableCount 3
	// with table 2 served by "Ann" 10 minutes ago gives tables 1, 2, 3 with servingSteward set on
	// table 2 only, and recent numbers ["2"].
	private static void parseTables(PairCallback callback, JSONObject responseObject, String error) {
		Map<Integer, Table> tableByNumber = new LinkedHashMap<>();
		// When the request failed, responseObject is not read. The callback then gets an empty
		// list and the error.
		if (error == null) {
			try {
				int tableCount = responseObject.getInt("tableCount");
				for (int i = 0; i < tableCount; i++) {
					Table table = new Table();
					table.tableNumber = i + 1;
					tableByNumber.put(table.tableNumber, table);
				}
				JSONArray servingTablesArray = responseObject.getJSONArray("servingTables");
				int servingTableCount = servingTablesArray.length();
				List servingTableNumbers = new ArrayList<>();
				for (int i = 0; i < servingTableCount; i++) {
					JSONObject servingTableObject = servingTablesArray.getJSONObject(i);
					// Entries with a null stewardName are not being served and are skipped
					// entirely, both for steward assignment and for the recent list.
					if (!servingTableObject.isNull("stewardName")) {
						long lastUpdatedTime = servingTableObject.getLong("updatedTimestamp");
						int tableNumber = servingTableObject.getInt("tableNumber");
						// Only entries updated within 90 minutes (5,400,000 ms) count. Older ones
						// are logged as stale and leave their table without a steward.
						if (System.currentTimeMillis() - lastUpdatedTime < 90 * 60 * 1000) {
							servingTableNumbers.add(String.valueOf(tableNumber));
							Table table = tableByNumber.get(tableNumber);
							// A table number above tableCount is still added to the recent list,
							// but it has no Table to carry the steward, so it is only logged.
							if (table == null) {
								log.warn("Table count is less than table number. Table count: " +
										tableCount +
										", table number: " +
										tableNumber);
							} else {
								table.servingSteward = servingTableObject.getString("stewardName");
							}
						} else {
							log.warn("Possible dangling table found. Table: " +
									tableNumber
									+ ", last served time: " +
									DateFormat.getDateTimeInstance().format(new Date(lastUpdatedTime)));
						}
					}
				}
				// Reached only when the whole response parsed. If an exception happens earlier,
				// the recent numbers keep their previous value.
				ApplicationEx.setRecentTableNumbers(servingTableNumbers);
			} catch (Exception e) {
				log.warn("Exception occurred when parsing table info json. " + e.getLocalizedMessage(), e);
			}
		}
		// Also runs after a parse exception, so the caller gets whatever tables were built up to
		// that point, with a null error.
		callback.accept(new ArrayList<>(tableByNumber.values()), error);
	}

	// Runnable target for the periodic ping; it passes no callback.
	private void pingNow() {
		ping(null);
	}

	// Health check that drives reachability. On failure it marks the server unreachable and
	// retries with growing delays; on success it schedules the next check in 3 minutes. It skips
	// the gate in getAuthorized, so it runs even while the server is flagged unreachable.
	private void ping(SingleCallback callback) {
		// Skips the check while another request is in flight and reports false; that request's own
		// outcome will update reachability.
		if (!idlingResource.isIdleNow()) {
			if (callback != null) {
				callback.accept(false);
			}
			log.info("Another backend request is already in progress. Not pinging.");
			return;
		}

		// In offline mode it returns without calling the callback at all, so callers waiting on it
		// get no answer.
		if (ApplicationEx.isOfflineMode()) {
			log.info("Is in offline mode. not pinging.");
			return;
		}

		log.info("Pinging...");
		// Cancels any pending retry or periodic ping before starting this one, so overlapping
		// calls do not multiply the ping chains.
		handler.removeCallbacksAndMessages(null);
		final Runnable runnable = this::pingNow;
		final AppJsonHandler responseHandler = new AppJsonHandler() {
			private void retryPing() {
				// Doubles the delay and caps it at 300,000 ms (300 s) before retrying. A failure
				// first waits the current delay, then the retry doubles it for the next wait.
				pingDelayMillis *= 2;
				pingDelayMillis = pingDelayMillis <= 300 * 1000 ? pingDelayMillis : 300 * 1000;
				ping(null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("Ping failed. " + message + ". Pinging again in " + pingDelayMillis + " milliseconds");
				ApplicationEx.setServerUnreachable(true);
				if (callback != null) {
					callback.accept(false);
				}
				// Schedules the retry after the current delay. The successful response that ends
				// the chain resets the delay to 5 s in AppJsonHandler.onSuccess.
				handler.postDelayed(this::retryPing, pingDelayMillis);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray jsonArray) {
				if (callback != null) {
					callback.accept(true);
				}
				// Schedules the next routine ping in 3 minutes (180,000 ms). Either JSON shape
				// counts as success.
				handler.postDelayed(runnable, 3 * 60 * 1000);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject jsonObject) {
				if (callback != null) {
					callback.accept(true);
				}
				handler.postDelayed(runnable, 3 * 60 * 1000);
			}
		};
		// Stops AppJsonHandler.onFailure from scheduling its own extra ping on IO errors, because
		// this handler already schedules retryPing.
		responseHandler.retryOnIoError = true;
		final AsyncHttpClient asyncClient = PosHelper.isMainThread() ? BackendApi.asyncClient : BackendApi.syncClient;
		String pingUrl = BackendApi.baseUrl;
		// The health URL is baseUrl with its last four characters dropped and "_ah/health"
		// appended, so baseUrl needs at least four characters or substring throws. No auth headers
		// are added here, but the shared client may still carry some from earlier calls.
		pingUrl = pingUrl.substring(0, pingUrl.length() - 4) + "_ah/health";
		responseHandler.startMetric(pingUrl, "GET");
		asyncClient.get(pingUrl, new RequestParams(), responseHandler);
	}

	// Authenticated POST with a form-encoded body; everything else is handled in postAuthorized.
	private static void postForm(String url, RequestParams params, AppJsonHandler responseHandler) {
		postAuthorized(url, params, "application/x-www-form-urlencoded", responseHandler);
	}

	// Same checks as getAuthorized, in the same order and with the same status-0 onError results,
	// followed by an authenticated POST.
	private static void postAuthorized(String url, RequestParams params, String contentType, AppJsonHandler responseHandler) {
		if (!getInstance().isOnline()) {
			ApplicationEx.setServerUnreachable(true);
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.no_network), 0);
			return;
		}

		if (ApplicationEx.isServerUnreachable()) {
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.no_network), 0);
			getInstance().ping(null);
			return;
		}

		final String authToken = ApplicationEx.getAuthToken();
		if (TextUtils.isEmpty(authToken) || "null".equals(authToken)) {
			log.warn("Auth token is empty: " + authToken, new Throwable());
			responseHandler.onError(ApplicationEx.getInstance().getString(R.string.error_occurred_try_again), 0);
			return;
		}

		final String fullUrl = buildUrl(url);
		responseHandler.startMetric(fullUrl, "POST");
		final AsyncHttpClient asyncHttpClient = PosHelper.isMainThread() ? BackendApi.asyncClient : BackendApi.syncClient;
		asyncHttpClient.addHeader("Authorization", "Bearer " + authToken);
		asyncHttpClient.addHeader("user", ApplicationEx.getUserName());
		// Content-Type is set only when given. Once set, it stays on the shared client for later
		// requests, GETs included.
		if (!TextUtils.isEmpty(contentType)) {
			asyncHttpClient.addHeader("Content-Type", contentType);
		}
		asyncHttpClient.post(fullUrl, params, responseHandler);
	}

	// Adds the approving user's credentials to params and returns the same object, so a call can
	// be chained straight into a constructor argument.
	private static RequestParams addAuthorizer(RequestParams params, String authorizer, String authorizerPassword) {
		params.put("authorizer", authorizer);
		params.put("authorizerPassword", authorizerPassword);
		return params;
	}

	// Puts the app tag, company and device headers on both shared clients. It has to run again
	// whenever the company name changes, and after getAuthToken, createClient or
	// sendPasswordRecoveryEmail clear the async client's headers.
	public static void refreshHeaders() {
		final String appInfo = appVersionTag();
		String clientId = ApplicationEx.getCompanyName();
		// A missing company name is sent as an empty clientId header rather than being left out.
		if (clientId == null) {
			clientId = "";
		}
		final String deviceId = PosHelper.getDeviceId();
		asyncClient.addHeader("appinfo", appInfo);
		asyncClient.addHeader("clientId", clientId);
		asyncClient.addHeader("deviceId", deviceId);
		syncClient.addHeader("appinfo", appInfo);
		syncClient.addHeader("clientId", clientId);
		syncClient.addHeader("deviceId", deviceId);
	}

	// Calls back with (server time in millis, Pair of steward app version and latest version). Any
	// request failure or missing field gives (null, null), so callers must treat a null first
	// argument as failure.
	public void fetchCurrentTime(final PairCallback callback) {
		log.info("fetchCurrentTimeAndVersion");

		final RequestParams params = new RequestParams();
		getAuthorized("user/currenttime", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObj) {
				try {
					final long currentTimeMillis = responseObj.getLong("currentTime");
					// Both version fields are read as doubles and are required. If one is missing,
					// the valid currentTime is thrown away as well.
					Pair<Double, Double> versions = new Pair<>(responseObj.getDouble("stewardAppVersion"), responseObj.getDouble("stewardAppLatestVersion"));
					callback.accept(currentTimeMillis, versions);
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing current time response: " + responseObj.toString() + ". Error: " + e.getLocalizedMessage(), e);
					callback.accept(null, null);
				}
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("fetchCurrentTimeAndVersion failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, null);
			}
		});
	}

	// Calls back as (error, receipt), the reverse of getReceiptByClientRef, which hits the same
	// endpoint with (receipt, error).
	public void findReceiptByClientRef(String clientRef, PairCallback callback) {
		log.info("findReceipt - clientRef: {}", clientRef);

		RequestParams requestParams = new RequestParams();
		requestParams.put("clientRef", clientRef);

		getAuthorized("receipt/getbyclientref", requestParams, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Receipt receipt;
				try {
					receipt = Receipt.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
					callback.accept(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), null);
					return;
				}

				callback.accept(null, receipt);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("Failed to find receipt: error: {}, status: {}", message, statusCode);
				callback.accept(message, null);
			}
		});
	}

	// Posts an aggregator order's new status and message. On success it writes an audit record and
	// resolves with null; a failure rejects with the server's message.
	public PrintResult setUrbanPiperOrderStatus(String clientRef, String status, String message) {
		RequestParams params = new RequestParams();
		params.put("clientRef", clientRef);
		params.put("status", status);
		params.put("message", message);

		final PrintResult result = new PrintResult();
		postForm("urbanpiper/setorderstatus", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("setUrbanPiperOrderStatus succeeded: {}", clientRef);
				addAuditRecord("update_aggregator_status", "Aggregator status updated. Order ref: " + clientRef + ", status: " + status + ", message: " + message);
				result.resolve(null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("setUrbanPiperOrderStatus failed: {}. error: {}, status: {}", clientRef, message, statusCode);
				result.reject(message);
			}
		});
		return result;
	}

	// Looks a receipt up by the aggregator's order id. Calls back as (error, receipt), like
	// findReceiptByClientRef.
	public void findReceiptByAggregatorRef(String aggregatorOrderId, PairCallback callback) {
		log.info("findReceiptByAggregatorRef - aggregatorId: {}", aggregatorOrderId);

		RequestParams requestParams = new RequestParams();
		requestParams.put("aggregatorId", aggregatorOrderId);

		getAuthorized("receipt/getbyaggregatorid", requestParams, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Receipt receipt;
				try {
					receipt = Receipt.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
					callback.accept(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), null);
					return;
				}

				callback.accept(null, receipt);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("Failed to find receipt: error: {}, status: {}", message, statusCode);
				callback.accept(message, null);
			}
		});
	}

	// Settles credit receipts in one request. Calls back (Pair of CreditSettlement and Receipt
	// array, null) on success, or (null, message) on failure.
	public void settleCredit(List<String> clientRefs, ReceiptPayment[] payments, PairCallback callback) {
		// The references are joined with a pipe; for example, ["12", "15"] becomes "12|15".
		String refNumbers = TextUtils.join("|", clientRefs);
		String terminalId = PosHelper.getDeviceSequenceNumber();
		log.info("settleCredit - refNumbers: {}, payments: {}, terminalId: {}", refNumbers, payments, terminalId);
		RequestParams requestParams = new RequestParams();
		requestParams.put("refNumbers", refNumbers);
		requestParams.put("terminalId", terminalId);
		// A null payments array leaves the parameter out. Otherwise each payment's JSON goes into
		// one JSON array string.
		if (payments != null) {
			JSONArray paymentsJson = new JSONArray();
			for (ReceiptPayment payment : payments) {
				paymentsJson.put(payment.toJson());
			}
			requestParams.put("payments", paymentsJson.toString());
		}

		postForm("receipt/settlecreditreceiptnew", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("settleCredit failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				CreditSettlement creditSettlement;
				Receipt[] receipts;
				try {
					creditSettlement = CreditSettlement.fromJson(responseObject.getJSONObject("creditSettlement"));
					JSONArray receiptJson = responseObject.getJSONArray("receipts");
					receipts = new Receipt[receiptJson.length()];
					// Any receipt that fails to parse fails the whole response, and the callback
					// gets the unrecognized-response message.
					for (int j = 0; j < receiptJson.length(); j++) {
						receipts[j] = Receipt.fromJson(receiptJson.getJSONObject(j));
					}
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing receipt from json. " + e.getLocalizedMessage(), e);
					callback.accept(null, ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				callback.accept(Pair.create(creditSettlement, receipts), null);
			}
		});
	}

	// Resolves with the Boolean "show" field. A response without it rejects with the
	// unrecognized-response message.
	public PrintResult shouldPromptReview() {
		RequestParams requestParams = new RequestParams();
		final PrintResult result = new PrintResult();
		getAuthorized("dashboard/shouldpromptreview", requestParams, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				boolean show;
				try {
					show = responseObject.getBoolean("show");
				} catch (Exception e) {
					log.warn("Exception occurred when decoding shouldpromptreview response {}. error: {}", responseObject, e.getLocalizedMessage(), e);
					result.reject(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				result.resolve(show);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("shouldPromptReview failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}
		});
		return result;
	}

	// Asks the server to send a receipt by SMS. It writes an audit record before resolving with
	// null.
	public PrintResult sendSmsReceipt(String clientRef, String phoneNumber) {
		RequestParams params = new RequestParams();
		params.put("clientRef", clientRef);
		params.put("phoneNumber", phoneNumber);

		final PrintResult result = new PrintResult();
		postForm("receipt/smsreceipt", params, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("smsReceipt failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("sms_receipt", "Receipt sms sent. Ref: " + clientRef + ", phone number: " + phoneNumber);
				log.info("smsReceipt succeeded");
				result.resolve(null);
			}
		});
		return result;
	}

	// Renames or restyles a category. The change needs an authorizer's credentials, which are sent
	// with it. sortOrder is sent only when not null, and the callback is (response, null) or
	// (null, message).
	public void updateCategory(String oldName, String newName, String menuName, String color, String authorizer, String authorizerPassword, Double sortOrder, PairCallback callback) {
		log.info("updateCategory - name: {}, authorizer: {}, newName: {}, menu: {}, color: {}, sortOrder: {}", oldName, authorizer, newName, menuName, color, sortOrder);
		RequestParams requestParams = addAuthorizer(new RequestParams(), authorizer, authorizerPassword);
		requestParams.put("name", oldName);
		requestParams.put("menu", menuName);
		requestParams.put("color", color);
		requestParams.put("newName", newName);
		if (sortOrder != null) {
			requestParams.put("sortOrder", sortOrder);
		}
		postForm("category/update", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("updateCategory failed. {}", message);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("update_category", "Category updated. Name: " + oldName);
				callback.accept(responseObject, null);
			}
		});
	}

	// Login call. It skips postAuthorized, so there is no server-unreachable or token check, and
	// it always uses the async client whatever the thread. Calls back (error, response).
	public void getAuthToken(String username, String password, String clientId, String deviceId, PairCallback callback) {
		if (!getInstance().isOnline()) {
			callback.accept(ApplicationEx.getInstance().getString(R.string.no_network), null);
			return;
		}

		// Clears every header on the async client, including Authorization, user and the
		// refreshHeaders set, so the token request carries only Content-Type.
		asyncClient.removeAllHeaders();
		asyncClient.addHeader("Content-Type", "application/x-www-form-urlencoded");

		RequestParams requestParams = new RequestParams();
		requestParams.put("clientId", clientId);
		requestParams.put("deviceId", deviceId);
		if (!TextUtils.isEmpty(username)) {
			requestParams.put("username", username);
		}
		requestParams.put("password", password);

		asyncClient.post(buildUrl("terminal/token"), requestParams, new JsonObjectHandler() {
			@Override
			public void onError(String message, int statusCode) {
				log.warn("getAuthToken failed. error: {}, status: {}", message, statusCode);
				callback.accept(message, null);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				// Headers are cleared again only on success. After a failure the Content-Type
				// header stays on the async client.
				asyncClient.removeAllHeaders();
				callback.accept(null, responseObject);
			}
		});
	}

	// Uploads the app log. Calls back (true, null) on success, or (false, message) when offline,
	// unreachable, the token is missing, the file is absent or the upload fails.
	public void uploadLogFile(PairCallback callback) {

		if (!getInstance().isOnline() || ApplicationEx.isServerUnreachable()) {
			callback.accept(false, ApplicationEx.getInstance().getString(R.string.no_network));
			return;
		}

		final String authToken = ApplicationEx.getAuthToken();
		if (TextUtils.isEmpty(authToken) || "null".equals(authToken)) {
			log.warn("Auth token is empty: {}", authToken, new Throwable());
			callback.accept(false, ApplicationEx.getInstance().getString(R.string.error_occurred_try_again));
			return;
		}

		try {
			// Copies the log first, and the copy is what gets uploaded, so the upload reads a
			// snapshot taken at this point. A failed copy is tolerated, and an older backup is
			// sent if one exists.
			PosHelper.copyFile(new File(ApplicationEx.getInstance().getExternalFilesDir(null), "app.log"), new File(ApplicationEx.getInstance().getExternalFilesDir(null), "app.log_bak"));
		} catch (IOException e) {
			log.warn("uploadLogFile: failed to copy file. {}", e.getLocalizedMessage(), e);
			// Proceed anyway
		}

		RequestParams requestParams = new RequestParams();
		try {
			// put with a File throws when the file does not exist, which is the only case treated
			// here as having no log to send.
			requestParams.put("logFile", new File(ApplicationEx.getInstance().getExternalFilesDir(null), "app.log_bak"));
		} catch (Exception e) {
			callback.accept(false, "Failed to find log file");
			return;
		}

		// Uses its own client rather than a shared one. It is not affected by setTimeouts, and
		// clearing headers elsewhere does not touch it.
		final AsyncHttpClient asyncHttpClient = PosHelper.isMainThread() ? new AsyncHttpClient() : new SyncHttpClient();
		asyncHttpClient.setMaxConnections(1);
		// Up to 5 retries with 180,000 ms (3 minutes) between attempts. Unlike the shared clients,
		// there is no user header and no performance metric.
		asyncHttpClient.setMaxRetriesAndTimeout(5, 180 * 1000);
		asyncHttpClient.addHeader("appinfo", appVersionTag());
		asyncHttpClient.addHeader("deviceId", PosHelper.getDeviceId());
		asyncHttpClient.addHeader("clientId", ApplicationEx.getCompanyName());
		asyncHttpClient.addHeader("Authorization", "Bearer " + authToken);
		asyncHttpClient.post(buildUrl("user/uploadlog"), requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("uploadLogFile failed. error: {}, status: {}", message, statusCode);
				callback.accept(false, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				callback.accept(true, null);
			}
		});
	}

	public void uploadReceiptPrints(String prints, String kotBotPrints, PairCallback callback) {
		log.info("uploadReceiptPrints - {}", prints);

		RequestParams requestParams = new RequestParams();
		if (!TextUtils.isEmpty(prints)) {
			requestParams.put("prints", prints);
		}
		if (!TextUtils.isEmpty(kotBotPrints)) {
			requestParams.put("kotBotPrints", kotBotPrints);
		}

		postForm("receipt/addprints", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("Failed to upload receipt prints. Error: {}, status: {}", message, statusCode);
				// The second argument tells the caller whether the rejection is final. For
				// example, a 400 gives (false, true), while an early gate failure or timeout with
				// status 0 gives (false, false).
				callback.accept(false, isClientError(statusCode));
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				callback.accept(true, false);
			}
		});
	}

	public void getCompany(PairCallback callback) {
		log.info("getCompany");

		RequestParams requestParams = new RequestParams();
		String deviceId = PosHelper.getDeviceId();
		// The device id is sent only when one of the two sequence-number preferences is missing.
		// The same flag goes to handleCompanyDownloadResponse.
		final boolean needsDeviceId = !PosHelper.hasPreference("DEVICE_SEQUENCE_NUMBER") ||
				!PosHelper.hasPreference("ORDER_SEQUENCE_NUMBER");
		if (needsDeviceId) {
			requestParams.put("deviceId", deviceId);
		}
		getAuthorized("client/getown", requestParams, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				try {
					// Logs a copy made by reparsing the text, so the edits below do not change the
					// response that AppDataCache receives.
					JSONObject responseCopy = new JSONObject(responseObject.toString());
					// The logged copy shows only whether the logo fields are set and how many
					// users extraInfo holds, never their contents.
					responseCopy.put("billLogo", responseObject.isNull("billLogo") ? "not set" : "set");
					responseCopy.put("originalBillLogo", responseObject.isNull("originalBillLogo") ? "not set" : "set");
					if (!responseCopy.isNull("extraInfo")) {
						JSONObject extraInfo = responseCopy.getJSONObject("extraInfo");
						extraInfo.put("users", extraInfo.isNull("users") ? "not set" : extraInfo.getJSONArray("users").length());
					}
					PosHelper.logLongMessage("Company downloaded: " + responseCopy.toString(2), log);
				} catch (JSONException e) {
					log.warn("Failed to pretty print company download response {}. Error: {}", responseObject, e.getLocalizedMessage(), e);
				}
				// A null company means the response was not accepted. The callback then gets
				// (null, unrecognized-response message); otherwise it gets (company, null).
				Company company = AppDataCache.handleCompanyDownloadResponse(responseObject, needsDeviceId, deviceId);
				callback.accept(company, company == null ? ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server) : null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getCompany failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}
		});
	}

	// Checks whether a gift card code can be redeemed. Resolves with its Double value; a response
	// without "value" rejects.
	public PrintResult validateGiftCardRedeem(String code) {
		log.info("giftCardCode - code: {}", code);

		RequestParams requestParams = new RequestParams();
		requestParams.put("code", code);
		final PrintResult result = new PrintResult();
		getAuthorized("gift-card/validateredeem", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("validateGiftCardCodeRedeem failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("validateGiftCardCodeRedeem succeeded");
				Double value;
				try {
					value = responseObject.getDouble("value");
				} catch (Exception e) {
					log.warn("Exception occurred when retrieving value from json response: {}. error: {}", responseObject, e.getLocalizedMessage(), e);
					result.reject(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				result.resolve(value);
			}
		});
		return result;
	}

	// Resolves with the customer's points as a Double; a response without "points" rejects with
	// the unrecognized-response message.
	public PrintResult getCustomerLoyaltyPoints(String customer) {

		RequestParams requestParams = new RequestParams();
		requestParams.put("customer", customer);
		final PrintResult result = new PrintResult();
		getAuthorized("receipt/customerloyaltypoints", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getCustomerLoyaltyPoints failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Double value;
				try {
					value = responseObject.getDouble("points");
				} catch (Exception e) {
					log.warn("Exception occurred when parsing customerloyaltypoints response {}. error: {}", responseObject, e.getLocalizedMessage(), e);
					result.reject(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				result.resolve(value);
			}
		});
		return result;
	}

	// Validates a gift card for sale at a value, sent as text (25.0 becomes "25.0"). Resolves with
	// null on success.
	public PrintResult validateGiftCardSale(String code, double value) {
		log.info("giftCardCode - code: {}, value: {}", code, value);

		RequestParams requestParams = new RequestParams();
		requestParams.put("code", code);
		requestParams.put("value", String.valueOf(value));
		final PrintResult result = new PrintResult();
		getAuthorized("gift-card/validatesale", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("validateGiftCardCodeSale failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("validateGiftCardCodeSale succeeded");
				result.resolve(null);
			}
		});
		return result;
	}

	// The flag picks the endpoint: credit receipts or recent receipts. An empty name leaves the
	// filter out, and the callback is (JSONArray, null) or (null, message).
	public void getCustomerReceipts(String customerName, boolean isCreditReceipts, PairCallback callback) {
		log.info("getCustomerReceipts - customerName: {}, creditReceipts: {}", customerName, isCreditReceipts);
		RequestParams requestParams = new RequestParams();
		if (!TextUtils.isEmpty(customerName)) {
			requestParams.put("customerName", customerName);
		}
		getAuthorized(isCreditReceipts ? "receipt/customercreditreceipts" : "receipt/recentcustomerreceipts", requestParams, new JsonArrayHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getCustomerReceipts failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray responseArray) {
				callback.accept(responseArray, null);
			}
		});
	}

	// Resolves with null when the server accepts the return code. The current branch is added when
	// one is set.
	public PrintResult validateReturn(String returnCode) {
		log.info("validateReturn - {}", returnCode);
		RequestParams params = new RequestParams();
		params.put("code", String.valueOf(returnCode));
		Branch branch = ApplicationEx.getBranch();
		if (branch != null) {
			params.put("branch", branch.name);
		}

		final PrintResult result = new PrintResult();
		getAuthorized("return/validate", params, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("validateReturn failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("validateReturn succeeded");
				result.resolve(null);
			}
		});

		return result;
	}

	// Voids a receipt and keeps a local record of the void, so a void that did not go through can
	// be retried later. The callback gets (false, null) on success, or (isClientError, message) on
	// failure, where true means the server rejected it for good. For example, a first attempt that
	// times out saves the record and marks the receipt locally; a later retry that gets a 400
	// marks the record as permanently failed and clears the receipt's voidReason.
	public void voidReceipt(final Receipt receipt, final String reason, final boolean stockCorrect, final long initialAttemptTime, final PairCallback callback) {
		log.info("voidReceipt - clientRef: {}, reason: {}, stockCorrect: {}, receipt:\n{}", receipt.clientRef, reason, stockCorrect, receipt.toFormattedJsonString());

		// Looks for a record left by an earlier failed attempt for the same clientRef; whether one
		// exists decides every branch below.
		PendingVoid pendingVoid = ApplicationEx.getDatabase().getPendingVoid(receipt.clientRef);
		boolean hadPendingVoid = pendingVoid != null;
		log.info(hadPendingVoid ? "Pending void already found for receipt" : "No current pending void found for receipt");
		PendingVoid pv = pendingVoid;
		// A new record takes both attempt times from initialAttemptTime. A retry only moves
		// lastUploadAttemptTime to now.
		if (pv == null) {
			pv = new PendingVoid();
			pv.initialAttemptTime = initialAttemptTime;
			pv.lastUploadAttemptTime = initialAttemptTime;
		} else {
			pv.lastUploadAttemptTime = System.currentTimeMillis();
		}

		RequestParams params = new RequestParams();
		params.put("clientRef", receipt.clientRef);
		params.put("reason", reason);
		// The server always gets the time of the first attempt, so retries report the original
		// void time.
		params.put("voidTime", initialAttemptTime);
		if (stockCorrect) {
			params.put("stockCorrect", true);
		}
		final PendingVoid finalPendingVoid = pv;
		postForm("receipt/voidreceiptbyclientref", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("voidReceipt successful: {}", receipt.clientRef);
				// Only a record that already existed before this call needs removing, because new
				// records are saved only on failure. A failed removal is logged and the success
				// still stands.
				if (hadPendingVoid) {
					try {
						ApplicationEx.getDatabase().removePendingVoid(receipt.clientRef);
					} catch (Exception e) {
						log.warn("Failed to remove persisted pending void: {}. error: {}", receipt.clientRef, e.getLocalizedMessage(), e);
					}
				}
				callback.accept(false, null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("voidReceipt failed. error: {}, status: {}", message, statusCode);
				boolean isClientError = isClientError(statusCode);
				// Network failures, server errors and the early gate failures (status 0) all count
				// as worth retrying. The full record is saved so the void can be sent again.
				if (!isClientError) {
					if (!hadPendingVoid) {
						finalPendingVoid.initialFailedReason = message;
					}
					finalPendingVoid.receiptClientRef = receipt.clientRef;
					finalPendingVoid.receipt = receipt;
					finalPendingVoid.doer = ApplicationEx.getUserName();
					finalPendingVoid.reason = reason;
					finalPendingVoid.stockCorrect = stockCorrect;
					finalPendingVoid.lastFailedReason = message;
					ApplicationEx.getDatabase().savePendingVoid(finalPendingVoid);
					// Only the first failed attempt records initialFailedReason and saves the
					// receipt locally with the void reason.
					if (!hadPendingVoid) {
						receipt.voidReason = reason;
						ApplicationEx.getDatabase().saveReceipt(receipt);
					}
				} else if (hadPendingVoid) {
					finalPendingVoid.permanentlyFailedReason = message;
					ApplicationEx.getDatabase().savePendingVoid(finalPendingVoid);
					receipt.voidReason = null;
					ApplicationEx.getDatabase().saveReceipt(receipt);
				}

				callback.accept(isClientError, message);
			}
		});
	}

	// Voids a return with a reason. On success it writes an audit record and resolves with null.
	public PrintResult voidReturn(String clientRef, String reason) {
		RequestParams params = new RequestParams();
		params.put("clientRef", clientRef);
		params.put("voidReason", reason);

		final PrintResult result = new PrintResult();
		postForm("return/void", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("voidReturn succeeded: {}", clientRef);
				addAuditRecord("void_return", "Return voided. ref: " + clientRef + ", reason: " + reason);
				result.resolve(null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("voidReturn failed: {}. error: {}, status: {}", clientRef, message, statusCode);
				result.reject(message);
			}
		});
		return result;
	}

	// Resolves with the number of negative stock entries for the current branch, or for no branch
	// filter when none is set.
	public PrintResult getNegativeStockCount() {

		RequestParams requestParams = new RequestParams();
		Branch branch = ApplicationEx.getBranch();
		if (branch != null) {
			requestParams.put("branch", branch.name);
		}

		final PrintResult result = new PrintResult();
		getAuthorized("stock-snapshot/checknegative", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getNegativeStockCount failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				double count;
				try {
					count = responseObject.getDouble("count");
				} catch (Exception e) {
					log.warn("Exception occurred when iterating negative stock count json {}. error: {}", responseObject, e.getLocalizedMessage(), e);
					result.reject(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				result.resolve(count);
			}
		});

		return result;
	}

	// Fetches receipts updated after a time. beginRequest gives it the 120 s timeouts, and both
	// callbacks call onRequestDone. Calls back (JSONArray, null) or (null, message).
	public void getNewReceipts(long lastSyncedTime, PairCallback callback) {
		log.info("getNewReceipts - updatedAfter: {}", lastSyncedTime);
		RequestParams params = new RequestParams();
		params.put("updatedAfter", String.valueOf(lastSyncedTime));
		Branch branch = ApplicationEx.getBranch();
		if (branch != null) {
			params.put("branch", branch.name);
		}

		beginRequest();
		getAuthorized("receipt/fetchnew", params, new JsonArrayHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				onRequestDone();
				log.warn("getNewReceipts failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray responseObjects) {
				onRequestDone();
				callback.accept(responseObjects, null);
			}
		});
	}

	// Current ping backoff in milliseconds, between 5,000 and 300,000.
	public long getPingDelay() {
		return pingDelayMillis;
	}

	// Calls back (receipt, null) on success, or (null, message) on failure. A parse failure uses
	// the literal text "Error occurred" rather than a resource string.
	public void getReceiptByClientRef(String clientRef, PairCallback callback) {
		log.info("getReceiptByClientRef - clientRef: {}", clientRef);

		RequestParams params = new RequestParams();
		params.put("clientRef", String.valueOf(clientRef));

		getAuthorized("receipt/getbyclientref", params, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getReceiptByClientRef failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Receipt receipt;
				try {
					receipt = Receipt.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing receipt from json. " + e.getLocalizedMessage(), e);
					callback.accept(null, "Error occurred");
					return;
				}

				callback.accept(receipt, null);
			}
		});
	}

	// Fetches receipts with the given statuses added after a time, for the current branch. Like
	// getNewReceipts, it runs under beginRequest and onRequestDone, and calls back (JSONArray,
	// null) or (null, message).
	public void getReceipts(List statuses, long lastSyncedTime, Boolean voidOnly, PairCallback callback) {
		log.info("getReceipts - statuses: " + statuses + ", addedAfter: " + lastSyncedTime);
		RequestParams requestParams = new RequestParams();
		JSONArray statusArray = new JSONArray();
		// Each element must be a Receipt.Status, or the cast throws before any request is made.
		// The enum names are sent as one JSON array string.
		for (Object status : statuses) {
			statusArray.put(((Receipt.Status) status).name());
		}
		requestParams.put("statuses", statusArray.toString());
		requestParams.put("addedAfter", String.valueOf(lastSyncedTime));
		// A null voidOnly leaves the filter out; true or false is sent as given.
		if (voidOnly != null) {
			requestParams.put("voidReceipts", voidOnly);
		}
		Branch branch = ApplicationEx.getBranch();
		if (branch != null) {
			requestParams.put("branch", branch.name);
		}

		beginRequest();
		getAuthorized("receipt/fetch", requestParams, new JsonArrayHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getReceipts failed. error: {}, status: {}", message, statusCode);
				onRequestDone();
				callback.accept(null, message);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray responseObjects) {
				onRequestDone();
				callback.accept(responseObjects, null);
			}
		});
	}

	// Resolves with the parsed returns added after a time, for the current branch.
	public PrintResult getReturns(long lastSyncedTime) {
		log.info("getReturns - addedAfter: {}", lastSyncedTime);
		RequestParams params = new RequestParams();
		params.put("addedAfter", String.valueOf(lastSyncedTime));
		Branch branch = ApplicationEx.getBranch();
		if (branch != null) {
			params.put("branch", branch.name);
		}

		final PrintResult result = new PrintResult();
		getAuthorized("return/fetch", params, new JsonArrayHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getReturns failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray responseObjects) {
				int len = responseObjects.length();
				log.info("getReturns succeeded. Count: {}", len);
				List parsedReturns = new ArrayList<>();
				// An entry that fails to parse is logged and skipped, so the resolved list can be
				// shorter than the response array.
				for (int j = 0; j < len; j++) {
					try {
						parsedReturns.add(Return.fromJson(responseObjects.getJSONObject(j)));
					} catch (Exception e) {
						log.warn("Exception occurred when iterating returns json. Index: " + j + ", error: " + e.getLocalizedMessage(), e);
					}
				}
				result.resolve(parsedReturns);
			}
		});
		return result;
	}

	// Calls back with the raw room receipts JSON, as (object, null) or (null, message).
	public void getRoomInfo(PairCallback callback) {
		log.info("getRoomInfo");
		getAuthorized("receipt/getroomreceipts", new RequestParams(), new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getRoomInfo failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				callback.accept(responseObject, null);
			}
		});
	}

	// Calls back (Room, null) or (null, message). A response that is not a Room gives the
	// unrecognized-response message.
	public void getSingleRoomInfo(int roomNumber, final PairCallback callback) {
		log.info("getSingleRoomInfo: {}", roomNumber);
		RequestParams requestParams = new RequestParams();
		requestParams.put("roomNumber", String.valueOf(roomNumber));
		getAuthorized("receipt/getsingleroomreceipts", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getSingleRoomInfo failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Room room;
				try {
					room = Room.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing server response to a room. " + e.getLocalizedMessage(), e);
					callback.accept(null, ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				// Marks the room's receipts as synced before the caller sees the room.
				PosHelper.markRoomReceiptsSynced(room);
				callback.accept(room, null);
			}
		});
	}

	public PrintResult getStockSnapshot(String branch, String item) {
		log.info("getStockSnapshot - branch: {}, item: {}", branch, item);

		final PrintResult result = new PrintResult();
		// Rejects before any request when branch or item is empty, so the returned result is
		// already settled.
		if (TextUtils.isEmpty(branch) || TextUtils.isEmpty(item)) {
			result.reject("Branch or item not specified");
			return result;
		}

		RequestParams requestParams = new RequestParams();
		requestParams.put("branch", branch);
		requestParams.put("item", item);
		getAuthorized("stock-snapshot/get", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getStockSnapshot failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				StockSnapshot stockSnapshot;
				try {
					stockSnapshot = StockSnapshot.fromJson(responseObject);
				} catch (Exception e) {
					log.warn("Failed to parse stock snapshot from json. error: {}, json: {}", e.getLocalizedMessage(), responseObject, e);
					result.reject(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}
				result.resolve(stockSnapshot);
			}
		});
		return result;
	}

	// Each filter is sent only when present; a null lastSyncedTime leaves out the timestamp. Calls
	// back (JSONArray, null) or (null, message).
	public void getStockSnapshots(String branch, String item, Long lastSyncedTime, final PairCallback callback) {
		log.info("getStockSnapshots - branch: {}, item: {}, timestamp: {}", branch, item, lastSyncedTime);

		RequestParams requestParams = new RequestParams();
		if (!TextUtils.isEmpty(branch)) {
			requestParams.put("branch", branch);
		}
		if (!TextUtils.isEmpty(item)) {
			requestParams.put("item", item);
		}
		if (lastSyncedTime != null) {
			requestParams.put("timestamp", String.valueOf(lastSyncedTime));
		}

		getAuthorized("stock-snapshot/fetch", requestParams, new JsonArrayHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getStockSnapshots failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonArray(int statusCode, Header[] headers, JSONArray responseObject) {
				callback.accept(responseObject, null);
			}
		});
	}

	// Starts the REST summary and the three Firestore queries together, then joins them into one
	// DailySummary. isRejectedOrders goes out as includeReceipts and isCreditOrders as
	// fetchSyncedOldReceipts.
	public PrintResult getFullDaySummary(long fromTime, long toTime, String terminalId, boolean isRejectedOrders, boolean isCreditOrders) {

		Branch branch = ApplicationEx.getBranch();
		String branchName = branch == null ? null : branch.name;

		PrintResult summaryResult = fetchSummaryRequest(fromTime, toTime, branchName, terminalId, isRejectedOrders, isCreditOrders);
		PrintResult cashMovementsResult = fetchCashMovements(fromTime, toTime, terminalId, branchName);
		PrintResult depositsResult = fetchDepositsByTime(fromTime, toTime, terminalId, branchName);
		PrintResult depositRefundsResult = fetchDepositsByRefundTime(fromTime, toTime, terminalId, branchName);

		PrintResult finalResult = new PrintResult();
		// all settles only after every part succeeds. A single failure rejects finalResult through
		// onSummaryError.
		PrintResult.all(summaryResult, cashMovementsResult, depositsResult, depositRefundsResult)
				.then(values -> assembleSummary(finalResult, values))
				.fail(error -> onSummaryError(finalResult, error));
		return finalResult;
	}

	// Calls back with the raw serving-tables JSON; fetchTables turns it into Table objects.
	public void getTableInfo(PairCallback callback) {
		log.info("getTableInfo");
		getAuthorized("branch/getservingtables", new RequestParams(), new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getTableInfo failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				callback.accept(responseObject, null);
			}
		});
	}

	public void fetchTables(PairCallback callback) {
		// The response object and error are cast and passed to parseTables. On failure the
		// response is null and parseTables does not read it.
		getTableInfo((response, error) -> parseTables(callback, (JSONObject) response, (String) error));
	}

	// Calls back (total credit as a double, null) or (null, message). A response without
	// "totalCredit" gives the unrecognized-response message.
	public void getTotalCustomerCredit(String customerName, PairCallback callback) {
		log.info("getTotalCustomerCredit - customerName: {}", customerName);
		RequestParams params = new RequestParams();
		params.put("customerName", customerName);

		getAuthorized("receipt/totalcustomercredit", params, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getTotalCustomerCredit failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				double customerCredits;
				try {
					customerCredits = responseObject.getDouble("totalCredit");
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing receipt from json. " + e.getLocalizedMessage(), e);
					callback.accept(null, ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}

				callback.accept(customerCredits, null);
			}
		});
	}

	// Reflects device connectivity only. Whether the backend answers is tracked separately by
	// ApplicationEx's server-unreachable flag.
	public boolean isOnline() {
		return ApplicationEx.isNetworkConnected();
	}

	// Reports a Firestore read to the backend. It goes through getAuthorized, so it is dropped
	// while offline or unreachable, and its plain handler means failures are only logged.
	public void logFirestoreFetch(String collectionName, int count) {

		RequestParams params = new RequestParams();
		params.put("collection", collectionName);
		params.put("count", count);
		params.put("app", "android_" + ApplicationEx.getAppVersion());
		params.put("device", PosHelper.getDeviceId());

		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		FirebaseUserMetadata metadata = firebaseUser == null ? null : firebaseUser.getMetadata();
		// loginTime is added only when a Firebase user is signed in and has metadata.
		if (metadata != null) {
			params.put("loginTime", DateFormat.getDateTimeInstance().format(new Date(metadata.getLastSignInTimestamp())));
		}

		getAuthorized("user/logfirestorefetch", params, new JsonObjectHandler());
	}

	public void addAuditRecord(String action, String details) {
		// The whole body is guarded so that an audit failure never reaches the caller. Many
		// success handlers call this before resolving their own result.
		try {
			RequestParams params = new RequestParams();
			// The record's time is the device clock at the moment of the call, not the server's.
			params.put("time", System.currentTimeMillis());
			final Branch branch = ApplicationEx.getBranch();
			if (branch != null) {
				params.put("branch", branch.name);
			}
			params.put("app", appVersionTag());
			params.put("device", PosHelper.getDeviceId());
			params.put("action", action);
			params.put("details", details);

			postForm("audit-trail/add", params, new JsonObjectHandler() {
				@Override
				protected void onError(String message, int statusCode) {
					log.warn("addAuditRecord failed. action: {}, details: {}, error: {}, status: {}", action, details, message, statusCode);
				}

				@Override
				public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
					log.info("addAuditRecord succeeded: {}, {}", action, details);
				}
			});
		} catch (Exception e) {
			log.warn("Exception occurred when adding audit record. Action: {}, details: {}, error: {}", action, details, e.getLocalizedMessage(), e);
		}
	}

	public void onRequestDone() {
		// Timeouts return to 12 s only when the count reaches exactly zero. For example, two
		// beginRequest calls give 2; the first onRequestDone leaves 1 and keeps 120 s, and the
		// second restores 12 s. Each call must be paired with a beginRequest.
		if (pendingRequests.decrementAndGet() == 0) {
			BackendApi.setTimeouts(12 * 1000);
		}
	}

	// Creates a category under an authorizer's credentials. Menu and sortOrder are optional. On
	// success it writes an audit record, then calls back (response, null); a failure calls back
	// (null, message).
	public void addCategory(String name, String menu, String color, String authorizer, String authorizerPassword, Double sortOrder, PairCallback callback) {
		log.info("addCategory - name: {}, authorizer: {}, menu: {}, color: {}, sortOrder: {}", name, authorizer, menu, color, sortOrder);
		RequestParams params = addAuthorizer(new RequestParams(), authorizer, authorizerPassword);
		params.put("name", name);
		if (!TextUtils.isEmpty(menu)) {
			params.put("menu", menu);
		}
		if (sortOrder != null) {
			params.put("sortOrder", sortOrder);
		}
		params.put("color", color);
		postForm("category/add", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("add_category", "Category added. Name: " + name);
				callback.accept(responseObject, null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("addCategory failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}
		});
	}

	public void pingIfStale(boolean isNetworkAvailable, SingleCallback callback) {
		// Skips the ping only when the caller reports a network and the server answered within 50
		// hours without being flagged unreachable. A false callback therefore means either skipped
		// or failed.
		if (isNetworkAvailable && isTokenFresh()) {
			if (callback != null) {
				callback.accept(false);
			}
			return;
		}
		ping(callback);
	}

	// Sets the 120 s timeouts every time it is called and bumps the count, which onRequestDone
	// later brings back down.
	public void beginRequest() {
		setTimeouts(120 * 1000);
		pendingRequests.incrementAndGet();
	}

	// Uploads a receipt. Calls back (response, null), even when lastSeenTimestamp is missing, or
	// (null, message).
	public void addReceipt(Receipt receipt, PairCallback callback) {
		log.info("addReceipt - " + receipt.getLogString());
		// Fixes duplicate item keys before the receipt is serialized into the form parameters.
		receipt.fixItemKeyDuplicates();
		RequestParams request = new RequestParams();
		receipt.populateRequestParams(request);
		postForm("receipt/add", request, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("addReceipt failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				try {
					long lastSeenTimestamp = responseObject.getLong("lastSeenTimestamp");
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getAppContext());
					// Keeps LAST_KNOWN_SERVER_TIME from moving backwards. With 1000 stored, a
					// response of 900 leaves it unchanged. The -1 default means the first
					// non-negative value is always stored.
					if (lastSeenTimestamp > preferences.getLong("LAST_KNOWN_SERVER_TIME", -1)) {
						preferences.edit().putLong("LAST_KNOWN_SERVER_TIME", lastSeenTimestamp).apply();
					}
				} catch (Exception e) {
					log.warn("lastSeenTimestamp not found in the response. {}", e.getLocalizedMessage(), e);
				}

				callback.accept(responseObject, null);
			}
		});
	}

	// Uploads a return, with its items as one JSON array string. On success it writes an audit
	// record and resolves with the raw response.
	public PrintResult addReturn(final Return ret) {
		log.info("addReturn: {}", ret);

		final PrintResult result = new PrintResult();
		RequestParams params = new RequestParams();
		params.put("clientCreatedTime", ret.clientCreatedTime);
		params.put("branch", ret.branch);
		params.put("clientRef", ret.clientRef);
		params.put("code", ret.code);
		JSONArray itemArray = new JSONArray();
		for (ReturnItem item : ret.items) {
			itemArray.put(item.toJson());
		}
		params.put("items", itemArray.toString());

		postForm("return/add", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("add_return", "Return added. Code: " + ret.code + ", ref: " + ret.clientRef);
				result.resolve(responseObject);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("getAuthToken failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}
		});

		return result;
	}

	// Records a stock movement: credit sends "CREDIT", otherwise "DEBIT". Price, batch, cause,
	// comment and external reference are sent only when present; expired is always sent.
	public PrintResult addStockMovement(String branch, String item, boolean credit, double quantity, Double unitPrice, String batch, String externalReference, String cause, String comment, boolean expired, boolean updatePurchasePrice, Double sellingPrice, boolean addSellingPriceAsVendorSellingPrice) {
		log.info("addStockMovement - branch: {}, item: {}, credit: {}, quantity: {}, price: {}, batch: {}, externalReference: {}, cause: {}, comment: {}, expired: {}, updatePurchasePrice: {}, newSellingPrice: {}, addSellingPriceAsHint: {}", branch, item, credit, quantity, unitPrice, batch, externalReference, cause, comment, expired, updatePurchasePrice, sellingPrice, addSellingPriceAsVendorSellingPrice);

		RequestParams request = new RequestParams();
		request.put("branch", branch);
		request.put("item", item);
		request.put("movementType", credit ? "CREDIT" : "DEBIT");
		request.put("quantity", quantity);
		if (unitPrice != null) {
			request.put("price", unitPrice);
		}
		request.put("expired", expired);
		if (!TextUtils.isEmpty(batch)) {
			request.put("batch", batch);
		}
		if (!TextUtils.isEmpty(cause)) {
			request.put("cause", cause);
		}
		if (!TextUtils.isEmpty(comment)) {
			request.put("comment", comment);
		}
		if (!TextUtils.isEmpty(externalReference)) {
			request.put("externalReference", externalReference);
		}
		final PrintResult result = new PrintResult();
		postForm("stock-movement/add", request, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("addStockMovement failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("stock_movement", "Stock movement added. Branch: " + branch + ", item: " + item + ", movementType: " + (credit ? "CREDIT" : "DEBIT") + ", quantity: " + quantity + ", price: " + unitPrice);
				// Price updates run only after the movement is stored. The purchase price is
				// unitPrice only when updatePurchasePrice is set. If the price update fails, the
				// result rejects even though the movement is already recorded on the server.
				if (updatePurchasePrice || sellingPrice != null) {
					ItemService.updatePrices(item, updatePurchasePrice ? unitPrice : null, sellingPrice, addSellingPriceAsVendorSellingPrice)
							.then(x -> result.resolve(responseObject))
							.fail(result::reject);
				} else {
					result.resolve(responseObject);
				}
			}
		});
		return result;
	}

	// Refunds a receipt, sending the Refund's string form as refundInfo. Calls back (error,
	// receipt), and writes an audit record before a successful callback.
	public void refundReceipt(long clientRef, Refund refund, boolean stockCorrect, PairCallback callback) {
		log.info("refundReceipt - refNumber: {}, refund: {}, stockCorrect: {}", clientRef, refund, stockCorrect);

		final RequestParams request = new RequestParams();
		request.put("terminalId", PosHelper.getDeviceSequenceNumber());
		request.put("refNumber", clientRef);
		request.put("refundInfo", refund.toString());
		if (stockCorrect) {
			request.put("stockCorrect", true);
		}
		postForm("receipt/refund", request, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("refundReceipt failed. error: {}, status: {}", message, statusCode);
				callback.accept(message, null);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				Receipt parsedReceipt;
				try {
					parsedReceipt = Receipt.fromJson(responseObject);
				} catch (Exception e) {
					log.warn("refundReceipt Failed to parse receipt json reply. " + e.getLocalizedMessage() + ". response: " + responseObject, e.getLocalizedMessage());
					callback.accept(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), null);
					return;
				}
				addAuditRecord("refund_receipt", "Receipt refunded. Ref: " + parsedReceipt.clientRef);
				callback.accept(null, parsedReceipt);
			}
		});
	}

	// Asks the server to apply a stock-take document. Resolves with null on success.
	public PrintResult applyStockTake(String docId) {
		RequestParams requestParams = new RequestParams();
		requestParams.put("stockAdjustmentDocId", docId);
		final PrintResult result = new PrintResult();
		postForm("stock-movement/stocktake", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("applyStockTake failed: {}. error: {}, status: {}", docId, message, statusCode);
				result.reject(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("applyStockTake succeeded: {}", docId);
				result.resolve(null);
			}
		});
		return result;
	}

	// Creates a company account without authentication, the same way getAuthToken works: all
	// headers on the async client are cleared and only Content-Type is set. logIn is always true,
	// a null country is sent as an empty string, and the callback is (error, response).
	public void createClient(String clientId, String defaultUserPassword, String companyName, String businessType, String deviceId, String country, PairCallback callback) {
		if (!getInstance().isOnline()) {
			callback.accept(ApplicationEx.getInstance().getString(R.string.no_network), null);
			return;
		}

		asyncClient.removeAllHeaders();
		asyncClient.addHeader("Content-Type", "application/x-www-form-urlencoded");

		RequestParams requestParams = new RequestParams();
		requestParams.put("clientId", clientId);
		requestParams.put("defaultUserPassword", defaultUserPassword);
		requestParams.put("companyName", companyName);
		requestParams.put("businessType", businessType);
		requestParams.put("logIn", true);
		requestParams.put("deviceId", deviceId);
		requestParams.put("countryCode", PosHelper.toStringOrEmpty(country));

		asyncClient.post(buildUrl("client/add"), requestParams, new JsonObjectHandler() {
			@Override
			public void onError(String message, int statusCode) {
				log.warn("getAuthToken failed. error: {}, status: {}", message, statusCode);
				callback.accept(message, null);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				asyncClient.removeAllHeaders();
				callback.accept(null, responseObject);
			}
		});
	}

	// Checks a user's password and privilege, calling back (true, null) or (false, message). A 4xx
	// is final. A successful reply with an "error" field denies. Network, server and gate failures
	// fall back to the local password check.
	public void authorizeUser(String username, String password, String privilege, PairCallback callback) {
		log.info("authorizeUser - username: " + username + ", privilege: " + privilege);

		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
		requestParams.put("password", password);
		requestParams.put("privilege", privilege);

		postAuthorized("user/authorize", requestParams, "application/x-www-form-urlencoded", new AppJsonHandler() {
			private void reportAuthorization(PairCallback callback, String message, Boolean result) {
				if (result) {
					callback.accept(true, null);
				} else {
					callback.accept(false, message);
				}
			}

			private void reportAuthorizationFallback(PairCallback callback, Boolean result) {
				if (result) {
					callback.accept(true, null);
				} else {
					callback.accept(false, ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
				}
			}

			@Override
			public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A 4xx ends here with (false, message). Because super is skipped, no local
				// fallback runs and the 401 session handling in AppJsonHandler.onFailure is
				// skipped too.
				if (isClientError(statusCode)) {
					callback.accept(false, errorMessage(statusCode, throwable, errorResponse));
					return;
				}

				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A 4xx with a non-JSON body is also final and never reaches onError.
				if (isClientError(statusCode)) {
					callback.accept(false, errorMessage(statusCode, throwable, null));
					return;
				}

				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			protected void onError(String message, int statusCode) {
				// Reached for non-4xx failures and for the status-0 gate failures in
				// postAuthorized. The local login decides, and a local failure reports the
				// server's message.
				PosHelper.loginWithPassword(username, password, privilege, result -> reportAuthorization(callback, message, (Boolean) result));
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				// A reply without an "error" field means the server authorized the user.
				if (responseObject.isNull("error")) {
					callback.accept(true, null);
				} else {
					String errorMessage;
					try {
						errorMessage = responseObject.getString("error");
					} catch (JSONException e) {
						log.warn("authorizeUser - Exception occurred when reading error from server response. " + e.getLocalizedMessage(), e);
						// When the error field exists but cannot be read as text, the local login
						// decides instead, and a denial reports the unrecognized-response message.
						PosHelper.loginWithPassword(username, password, privilege, result -> reportAuthorizationFallback(callback, (Boolean) result));
						return;
					}
					callback.accept(false, errorMessage);
				}
			}
		});
	}

	// Reopens a room booking with a reason. On success it writes an audit record and resolves with
	// null.
	public PrintResult reopenRoom(int roomNumber, String branch, long roomBooking, String reopenReason) {
		log.info("reopenRoom. roomNumber: {}, branch: {}, roomBooking: {}", roomNumber, branch, roomBooking);

		RequestParams requestParams = new RequestParams();
		requestParams.put("roomNumber", String.valueOf(roomNumber));
		requestParams.put("branch", branch);
		requestParams.put("roomBooking", String.valueOf(roomBooking));
		requestParams.put("reason", reopenReason);

		final PrintResult result = new PrintResult();
		postForm("receipt/reopenroom", requestParams, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				log.info("reopenRoom successful");
				addAuditRecord("reopen_room", "Room reopened. Room: " + roomNumber);
				result.resolve(null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("reopenRoom failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}
		});

		return result;
	}

	// The current password is sent under "password" and the new one under "newPassword". Calls
	// back (true, null) after writing an audit record, or (false, message).
	public void changePassword(String username, String oldPassword, String newPassword, PairCallback callback) {
		log.info("changePassword - username: " + username);
		RequestParams requestParams = new RequestParams();
		requestParams.put("username", username);
		requestParams.put("password", oldPassword);
		requestParams.put("newPassword", newPassword);

		postForm("user/changepw", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("changePassword failed. error: {}, status: {}", message, statusCode);
				callback.accept(false, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("password_change", "Password changed");
				callback.accept(true, null);
			}
		});
	}

	// Unauthenticated call on the async client, as in getAuthToken. The callback gets null on
	// success or the error message; a missing network reports the no_network text.
	public void sendPasswordRecoveryEmail(String emailAddress, final SingleCallback callback) {
		if (!getInstance().isOnline()) {
			callback.accept(ApplicationEx.getInstance().getString(R.string.no_network));
			return;
		}

		asyncClient.removeAllHeaders();
		asyncClient.addHeader("Content-Type", "application/x-www-form-urlencoded");

		RequestParams requestParams = new RequestParams();
		requestParams.put("emailAddress", emailAddress);

		asyncClient.post(buildUrl("sendpasswordrecoverymail"), requestParams, new JsonObjectHandler() {
			@Override
			public void onError(String message, int statusCode) {
				log.warn("sendPasswordRecoveryEmail failed. error: {}, status: {}", message, statusCode);
				callback.accept(message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				asyncClient.removeAllHeaders();
				callback.accept(null);
			}
		});
	}

	// Closes a room booking with its payments and card surcharge amounts. Calls back (RoomReceipt,
	// null) or (null, message), and writes an audit record on success.
	public void closeRoom(int roomNumber, long roomBooking, String customerName, ReceiptPayment[] payments, double creditCardCharge, double creditCardChargeDef, PairCallback callback) {
		log.info("closeRoom. room: {}, booking: {}, payments: {}, creditCardExcess: {}, creditCardExcessDef: {}", roomNumber, roomBooking, payments, creditCardCharge, creditCardChargeDef);
		RequestParams requestParams = new RequestParams();
		requestParams.put("roomNumber", String.valueOf(roomNumber));
		requestParams.put("roomBooking", String.valueOf(roomBooking));
		requestParams.put("creditCardExcess", String.valueOf(creditCardCharge));
		requestParams.put("creditCardExcessDef", String.valueOf(creditCardChargeDef));
		requestParams.put("terminalId", PosHelper.getDeviceSequenceNumber());
		if (!TextUtils.isEmpty(customerName)) {
			requestParams.put("customerName", customerName);
			// The display name comes from the local customer record; with no record, the customer
			// name itself is sent.
			Customer customer = ApplicationEx.getDatabase().getCustomer(customerName);
			requestParams.put("customerDisplayName", customer == null ? customerName : customer.displayName);
		}
		if (payments != null) {
			JSONArray paymentsJson = new JSONArray();
			for (ReceiptPayment payment : payments) {
				paymentsJson.put(payment.toJson());
			}
			requestParams.put("payments", paymentsJson.toString());
		}
		postForm("receipt/closeroomnew", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("closeRoom failed. error: {}, status: {}", message, statusCode);
				callback.accept(null, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				RoomReceipt receipt;
				try {
					receipt = RoomReceipt.fromJson(responseObject);
				} catch (JSONException e) {
					log.warn("Exception occurred when parsing server response to a room receipt. " + e.getLocalizedMessage(), e);
					callback.accept(null, ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server));
					return;
				}
				addAuditRecord("close_room", "Room closed. Room: " + roomNumber + ", customer: " + customerName);
				callback.accept(receipt, null);
			}
		});
	}

	public void sendStatus(String error, boolean forceSend) {
		final long now = System.currentTimeMillis();
		// Unless forced, sends at most once per 5 minutes (300,000 ms). Inside that window, a
		// non-empty error is queued and an empty call is dropped.
		if (!forceSend && lastStatusSentMillis > now - 5 * 60 * 1000) {
			if (!TextUtils.isEmpty(error)) {
				// Caps the queue at 100 entries; further errors are only logged.
				if (pendingStatuses.size() < 100) {
					pendingStatuses.put(now, error);
				} else {
					log.warn("Too much un-sent status messages. Ignoring {}", error);
				}
			}
			return;
		}

		lastStatusSentMillis = now;
		RequestParams requestParams = new RequestParams();
		// Builds one "time: message" line per queued error in arrival order, then the current
		// error. For example, "A" queued at 1000 and "B" at 2000, then a send with "C", gives
		// "1000: A", "2000: B" and the current time with "C".
		if (!TextUtils.isEmpty(error) || !pendingStatuses.isEmpty()) {
			StringBuilder errorReport = new StringBuilder();
			for (Object pendingStatus : pendingStatuses.entrySet()) {
				Map.Entry entry = (Map.Entry) pendingStatus;
				errorReport.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
			if (!TextUtils.isEmpty(error)) {
				errorReport.append(System.currentTimeMillis()).append(": ").append(error).append("\n");
			}
			requestParams.put("error", errorReport.toString());
			// The queue is emptied as soon as its text has been put into the request, before the
			// post, so a failed post does not bring the entries back.
			pendingStatuses.clear();
		}
		// The diagnostics report goes with every status upload, even when there is no error text.
		requestParams.put("context", PosHelper.buildDiagnosticsReport());
		postForm("user/sendstatus", requestParams, new JsonObjectHandler());
	}

	// Deletes a category under an authorizer's credentials. Calls back (true, null) after writing
	// an audit record, or (false, message).
	public void deleteCategory(String name, String menu, String authorizer, String authorizerPassword, PairCallback callback) {
		log.info("deleteCategory - name: " + name + ", menu: " + menu + ", authorizer: " + authorizer);
		RequestParams params = addAuthorizer(new RequestParams(), authorizer, authorizerPassword);
		params.put("name", name);
		if (!TextUtils.isEmpty(menu)) {
			params.put("menu", menu);
		}
		postForm("category/delete", params, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("deleteCategory failed. error: {}, status: {}", message, statusCode);
				callback.accept(false, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("delete_category", "Category deleted. Name: " + name);
				callback.accept(true, null);
			}
		});
	}

	// Asks the server to delete the token stored as PREVIOUS_AUTH_TOKEN. Nothing is sent when none
	// is stored.
	public void deletePreviousAuthToken() {
		log.info("deletePreviousAuthToken");
		String previousAuthToken = PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance().getApplicationContext()).getString("PREVIOUS_AUTH_TOKEN", null);
		if (!TextUtils.isEmpty(previousAuthToken)) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("token", previousAuthToken);
			postForm("user/deletetoken", requestParams, new JsonObjectHandler() {
				@Override
				protected void onError(String message, int statusCode) {
					log.warn("Failed to delete previous auth token. Error: {}, status: {}", message, statusCode);
				}

				@Override
				public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
					log.info("Previous auth token deleted.");
					// The stored token is removed only after the server confirms the delete, so a
					// failed attempt is tried again on the next call.
					PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getInstance().getApplicationContext())
							.edit()
							.remove("PREVIOUS_AUTH_TOKEN")
							.apply();
				}
			});
		}
	}

	// Emails a receipt, sending the device's default time zone id and the price decimal count
	// along with it. Writes an audit record and resolves with null on success.
	public PrintResult emailReceipt(String clientRef, String emailAddress) {
		RequestParams params = new RequestParams();
		params.put("clientRef", clientRef);
		params.put("emailAddress", emailAddress);
		params.put("timeZone", TimeZone.getDefault().getID());
		params.put("priceDecimalCount", PosHelper.getPriceDecimalPoints());

		final PrintResult result = new PrintResult();
		postForm("receipt/emailreceipt", params, new JsonObjectHandler() {
			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				addAuditRecord("email_receipt", "Receipt emailed. Ref: " + clientRef + ", email: " + emailAddress);
				log.info("emailReceipt succeeded");
				result.resolve(null);
			}

			@Override
			protected void onError(String message, int statusCode) {
				log.warn("emailReceipt failed. error: {}, status: {}", message, statusCode);
				result.reject(message);
			}
		});
		return result;
	}

	// Marks a receipt as prepared. Calls back (true, null) or (false, message).
	public void setReceiptPrepared(long clientRef, PairCallback callback) {
		log.info("setReceiptPrepared - refNumber: " + clientRef);
		RequestParams requestParams = new RequestParams();
		requestParams.put("refNumber", clientRef);
		postForm("receipt/setprepared", requestParams, new JsonObjectHandler() {
			@Override
			protected void onError(String message, int statusCode) {
				log.warn("setReceiptPrepared failed. error: {}, status: {}", message, statusCode);
				callback.accept(false, message);
			}

			@Override
			public void onJsonObject(int statusCode, Header[] headers, JSONObject responseObject) {
				callback.accept(true, null);
			}
		});
	}

	// Two-value result. The meaning and order of the arguments differ between methods: some use
	// (result, error), some (error, result), and some (success flag, extra).
	public interface PairCallback {
		void accept(Object o, Object o2);
	}

	// One-value result. ping reports a Boolean through it, and sendPasswordRecoveryEmail reports
	// an error message or null.
	public interface SingleCallback {
		void accept(Object o);
	}

	// Base for every response handler here. It routes loopj's callbacks to onJsonObject,
	// onJsonArray or onError, updates reachability and ping backoff on success, and keeps the
	// idling count. The hooks default to no-ops, so a subclass overrides only what it needs.
	public abstract static class AppJsonHandler extends JsonHttpResponseHandler {

		/**
		 * When true, an IO failure does not mark the server unreachable or start a ping from here.
		 * Only ping sets it, because it runs its own retries.
		 */
		private boolean retryOnIoError = false;
		/**
		 * Set by startMetric and null when it was never called, for example in getAuthToken or
		 * uploadLogFile, which is why stopping it is guarded.
		 */
		private HttpMetric metric;

		protected void onJsonObject(int statusCode, Header[] headers, JSONObject object) {
		}

		protected void onJsonArray(int statusCode, Header[] headers, JSONArray array) {
		}

		protected void onError(String message, int statusCode) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			log.warn("onFailure - statusCode: " + statusCode + ", errorResponse: " + errorResponse + ", Error: " + throwable, throwable);

			// A 401 with error "invalid_token" while a user is logged in marks a forced logout by
			// writing FORCE_LOGOUT_MESSAGE.
			if (statusCode == 401 && errorResponse != null) {
				try {
					if (errorResponse.has("error") && "invalid_token".equals(errorResponse.getString("error")) && !TextUtils.isEmpty(ApplicationEx.getUserName())) {
						Context context = ApplicationEx.getAppContext();
						// First commits an empty message synchronously. Only when that write
						// succeeds is the session-expired text applied.
						if (PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FORCE_LOGOUT_MESSAGE", "").commit()) {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString("FORCE_LOGOUT_MESSAGE", context.getString(R.string.session_expired)).apply();
						}
					}
				} catch (Exception e) {
					log.warn("Exception occurred. " + e.getLocalizedMessage(), e);
				}
			}

			// The subclass's onError runs before reachability is changed below, so it still sees
			// the previous state.
			onError(errorMessage(statusCode, throwable, errorResponse), statusCode);

			// Network-level IO failures, other than protocol errors (ClientProtocolException,
			// itself an IOException), mark the server unreachable and start a ping 1 s later on
			// the main looper.
			if (!retryOnIoError && throwable instanceof IOException && !(throwable instanceof ClientProtocolException)) {
				ApplicationEx.setServerUnreachable(true);
				new Handler(Looper.getMainLooper()).postDelayed(AppJsonHandler::pingServer, 1000);
			}
		}

		private static void pingServer() {
			BackendApi.getInstance().ping(null);
		}

		/**
		 * Picks a message for a failure. With a status and a JSON body, error_description wins,
		 * then error. With status 0, the throwable's message is used. Otherwise the generic
		 * server-error text is used. For example, {"error":"bad_request","error_description":""}
		 * gives "bad_request", because the empty description counts as absent.
		 */
		protected String errorMessage(int statusCode, Throwable throwable, JSONObject errorResponse) {
			String errorMessage = null;
			try {
				if (statusCode > 0 && errorResponse != null) {
					if (!errorResponse.isNull("error_description")) {
						errorMessage = errorResponse.getString("error_description");
					}
					if (TextUtils.isEmpty(errorMessage) && !errorResponse.isNull("error")) {
						errorMessage = errorResponse.getString("error");
					}
				} else if (statusCode == 0 && throwable != null) {
					errorMessage = throwable.getLocalizedMessage();
				}
			} catch (JSONException e) {
				log.warn("Unrecognized response received from server. " +
						e.getLocalizedMessage(), e);
				errorMessage = ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server);
			}
			// Any case left without text, including a 5xx with no body, falls back to the generic
			// server-error string.
			if (TextUtils.isEmpty(errorMessage)) {
				errorMessage = ApplicationEx.getInstance().getString(R.string.server_encountered_error);
			}
			return errorMessage;
		}

		/**
		 * Creates and starts a Firebase Performance HTTP metric for one request. The
		 * getAuthorized, postAuthorized and ping paths call it just before dispatch.
		 */
		public void startMetric(String fullPath, String method) {
			metric = FirebasePerformance.getInstance().newHttpMetric(fullPath, method);
			metric.start();
		}

		/**
		 * A failure whose body is not JSON. The body text becomes the message when present,
		 * otherwise the exception text, and the real status code is passed on.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			log.warn("CustomJsonResponseHandler.onFailure - statusCode: " + statusCode + ", responseString: " + responseString + ", error: " + throwable.getLocalizedMessage(), throwable);
			onError(TextUtils.isEmpty(responseString) ? throwable.getLocalizedMessage() : responseString, statusCode);
		}

		/**
		 * A successful reply that is not JSON is reported as an error with status 0. It counts as
		 * a retryable failure and does not update reachability.
		 */
		@Override
		public final void onSuccess(int statusCode, Header[] headers, String responseString) {
			log.warn("CustomJsonResponseHandler - onSuccess (string response) is not expected. Status: " + statusCode + ", responseString: " + responseString);
			onError(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), 0);
		}

		@Override
		public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (metric != null) {
				metric.setHttpResponseCode(statusCode);
				metric.stop();
			}

			// The subclass handles the body first; the reachability updates below run only after
			// it returns.
			onJsonObject(statusCode, headers, response);
			// Any successful JSON reply resets the ping backoff to 5 s, records the response time
			// used by isTokenFresh and clears the unreachable flag.
			getInstance().pingDelayMillis = 5 * 1000;
			ApplicationEx.setLastServerResponseTime(System.currentTimeMillis());
			ApplicationEx.setServerUnreachable(false);
			super.onSuccess(statusCode, headers, response);
		}

		@Override
		public final void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			if (metric != null) {
				metric.setHttpResponseCode(statusCode);
				metric.stop();
			}

			// Array replies go through the same order: the subclass first, then the backoff and
			// reachability reset.
			onJsonArray(statusCode, headers, response);
			getInstance().pingDelayMillis = 5 * 1000;
			ApplicationEx.setLastServerResponseTime(System.currentTimeMillis());
			ApplicationEx.setServerUnreachable(false);
			super.onSuccess(statusCode, headers, response);
		}

		/**
		 * An error reply whose body is a JSON array is reported as unrecognized with status 0, so
		 * isClientError treats it as retryable whatever the real status was.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			log.warn("CustomJsonResponseHandler - onSuccess (JSONArray response) is not expected. Status: " + statusCode + ", response JSONArray: " + errorResponse);
			onError(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), 0);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Registers this handler once. The increment and sampling start happen only when the
			// set did not already hold it, because setRequestHeaders runs the same step.
			synchronized (activeRequests) {
				if (activeRequests.add(this)) {
					idlingResource.increment();
					DeviceBandwidthSampler.getInstance().startSampling();
				}
			}
		}

		// Same registration as onStart; the set keeps a request from being counted twice
		@Override
		public void setRequestHeaders(Header[] requestHeaders) {
			super.setRequestHeaders(requestHeaders);
			synchronized (activeRequests) {
				if (activeRequests.add(this)) {
					idlingResource.increment();
					DeviceBandwidthSampler.getInstance().startSampling();
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			synchronized (activeRequests) {
				// Only handlers that were registered are counted down, so handlers failed early by
				// the gates never touch the count. decrement throws if the counter would go below
				// zero; that is logged here and not passed on.
				if (activeRequests.remove(this)) {
					try {
						idlingResource.decrement();
						DeviceBandwidthSampler.getInstance().stopSampling();
					} catch (Throwable t) {
						log.warn("Exception occurred when decrementing idling resource. " + t.getLocalizedMessage(), t);
					}
				}
			}
		}
	}

	// Base for calls that expect an array. An object reply becomes onError with the
	// unrecognized-response message and status 0.
	public abstract static class JsonArrayHandler extends AppJsonHandler {

		@Override
		public final void onJsonObject(int statusCode, Header[] headers, JSONObject object) {
			log.warn("Received json object from server when a json array is expected");
			onError(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), 0);
		}
	}

	// Base for calls that expect an object. An array reply becomes onError. It is not abstract, so
	// it also works with no overrides for fire-and-forget requests such as sendStatus and
	// logFirestoreFetch.
	public static class JsonObjectHandler extends AppJsonHandler {

		@Override
		public final void onJsonArray(int statusCode, Header[] headers, JSONArray array) {
			log.warn("Received json array from server when a json object is expected: {}", array);
			onError(ApplicationEx.getInstance().getString(R.string.unrecognized_response_from_server), 0);
		}
	}
}
