/*
 * Shows whether a delivery store is online or paused and lets staff switch it through ApiClient.
 * onCreate wires the buttons and calls fetchStatus, whose callback sets the isOnline field.
 * updateStatusViews, togglePause, sendPauseRequest and onToggleResult all read that field. Pausing
 * first opens a dialog that collects a duration and a reason, while resuming sends the request at
 * once. After a successful request, onToggleResult flips isOnline locally instead of fetching the
 * status again.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;

import api.ApiClient;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UberSetStatusActivity extends AppCompatActivity {
	private static final Logger logger = LoggerFactory.getLogger(UberSetStatusActivity.class);
	private ProgressBar progressBar;
	private Button actionButton;
	private Button retryButton;
	private TextView fetchingText;
	private TextView statusText;
	/**
	 * Defaults to false, so the screen shows Paused until a fetch succeeds, and also after a
	 * failed parse.
	 */
	private boolean isOnline;

	public static Intent createIntent(Context context) {
		return new Intent(context, UberSetStatusActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PosHelper.logOnCreate(this);
		// Window features must be requested before setContentView, so this order is required.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uber_set_status);
		fetchingText = findViewById(R.id.fetchingTextView);
		statusText = findViewById(R.id.statusTextView);
		retryButton = findViewById(R.id.retryFetchStatusButton);
		actionButton = findViewById(R.id.actionButton);
		progressBar = findViewById(R.id.progressBar);
		actionButton.setOnClickListener(this::onActionClick);
		retryButton.setOnClickListener(this::onRetryClick);
		// Runs last because it uses the views and listeners assigned above.
		fetchStatus();
	}

	/**
	 * Only reveals fetchingText, never hides it; updateStatusViews hides it, and the retry button
	 * is left for onStatusFetched to decide.
	 */
	private void setLoading(boolean loading) {
		progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		actionButton.setVisibility(loading ? View.GONE : View.VISIBLE);
		if (loading) {
			fetchingText.setVisibility(View.VISIBLE);
		}
	}

	private void onActionClick(View view) {
		togglePause();
	}

	private void onRetryClick(View view) {
		fetchStatus();
	}

	private void fetchStatus() {
		setLoading(true);
		fetchingText.setText(R.string.fetching_status);
		// The callback hands back untyped values, which are cast to a JSONObject and a String
		// error.
		ApiClient.getInstance().getUberStoreStatus((jsonObject, error) -> onStatusFetched((JSONObject) jsonObject, (String) error));
	}

	private void onStatusFetched(JSONObject jsonObject, String error) {
		setLoading(false);

		// On a fetch error the action button is hidden so an unknown state cannot be toggled, and
		// returning early keeps the failure message on screen.
		if (!TextUtils.isEmpty(error)) {
			PosHelper.showSnackbar(this, error, true);
			fetchingText.setText(R.string.failed_to_fetch_status);
			actionButton.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
			return;
		}

		retryButton.setVisibility(View.GONE);
		// This text is replaced almost at once, because updateStatusViews hides fetchingText.
		fetchingText.setText(R.string.updating_status);

		try {
			// Any status other than "Online" counts as paused
			isOnline = "Online".equalsIgnoreCase(jsonObject.getString("status"));
		} catch (JSONException e) {
			// On a missing or non-string status, isOnline keeps its previous value and the views
			// below still redraw from it.
			logger.warn("Exception occurred. {}", e.getLocalizedMessage(), e);
			PosHelper.showSnackbarResId(this, R.string.unexpected_error, true);
		}

		updateStatusViews();
	}

	/**
	 * Derives everything from isOnline; for example, online gives green "online" text and a button
	 * offering to pause new orders.
	 */
	private void updateStatusViews() {
		fetchingText.setVisibility(View.GONE);
		statusText.setText(getString(isOnline ? R.string.online : R.string.paused));
		statusText.setTextColor(getResources().getColor(isOnline ? R.color.green : R.color.red));
		actionButton.setText(getString(isOnline ? R.string.pause_new_orders : R.string.resume_new_orders));
		actionButton.setVisibility(View.VISIBLE);
	}

	private void togglePause() {
		// These atomics act as mutable holders that the lambdas can capture. Their defaults of an
		// empty string and 0 are what a resume request sends.
		final AtomicReference<String> reason = new AtomicReference<>("");
		final AtomicLong pausedUntilMillis = new AtomicLong(0);
		// Reads the holders only when it runs, so values written later by onPauseConfirmed are the
		// ones sent.
		final Runnable onPauseConfirmed = () -> sendPauseRequest(pausedUntilMillis, reason);

		if (isOnline) {
			// Online, so show dialog to ask for pause duration and reason
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_pause_uber_store, null);
			dialogBuilder.setView(dialogView);
			final RadioGroup radioGroupDuration = dialogView.findViewById(R.id.radioGroupDuration);
			final EditText editCustomMinutes = dialogView.findViewById(R.id.editCustomMinutes);
			final RadioGroup radioGroupReason = dialogView.findViewById(R.id.radioGroupReason);
			final EditText editOtherReason = dialogView.findViewById(R.id.editOtherReason);
			final TextView errorText = dialogView.findViewById(R.id.errorText);

			radioGroupDuration.setOnCheckedChangeListener((group, checkedId) -> onDurationChanged(editCustomMinutes, group, checkedId));

			radioGroupReason.setOnCheckedChangeListener((group, checkedId) -> onReasonChanged(editOtherReason, group, checkedId));

			// OK gets a null listener here; the real one is attached in onShow so an invalid entry
			// does not auto-dismiss the dialog.
			final AlertDialog dialog = dialogBuilder
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(android.R.string.cancel, null)
					.create();

			// getButton returns a button only after the dialog is shown, which is why the listener
			// is attached on show.
			dialog.setOnShowListener(dialogInterface -> setConfirmListener(dialog, radioGroupDuration, editCustomMinutes, radioGroupReason, reason, editOtherReason, pausedUntilMillis, onPauseConfirmed, errorText, dialogInterface));
			dialog.show();
		} else {
			// Paused, so resume right away
			onPauseConfirmed.run();
		}
	}

	/**
	 * The custom minutes field is visible only while the custom option is checked.
	 */
	private static void onDurationChanged(EditText editCustomMinutes, RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_custom_minutes) {
			editCustomMinutes.setVisibility(View.VISIBLE);
		} else {
			editCustomMinutes.setVisibility(View.GONE);
		}
	}

	/**
	 * The free-text reason field is visible only while the "other" option is checked.
	 */
	private static void onReasonChanged(EditText editOtherReason, RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_other_reason) {
			editOtherReason.setVisibility(View.VISIBLE);
		} else {
			editOtherReason.setVisibility(View.GONE);
		}
	}

	private void setConfirmListener(AlertDialog alertDialog,
	                                RadioGroup radioGroupDuration,
	                                EditText editCustomMinutes,
	                                RadioGroup radioGroupReason,
	                                AtomicReference<String> reason,
	                                EditText editOtherReason,
	                                AtomicLong pausedUntilMillis,
	                                Runnable onPauseConfirmed,
	                                TextView errorText,
	                                DialogInterface dialogInterface) {
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(view -> onPauseConfirmed(radioGroupDuration, editCustomMinutes, radioGroupReason, reason, editOtherReason, pausedUntilMillis, alertDialog, onPauseConfirmed, errorText, view));
	}

	/**
	 * Maps the checked radios to a minute string and a reason. With nothing checked,
	 * getCheckedRadioButtonId returns -1, so the duration stays null and the reason stays at its
	 * empty default.
	 */
	private void onPauseConfirmed(RadioGroup radioGroupDuration, EditText editCustomMinutes, RadioGroup radioGroupReason, AtomicReference<String> reason, EditText editOtherReason, AtomicLong pausedUntilMillis, AlertDialog alertDialog, Runnable onPauseConfirmed, TextView errorText, View view) {
		String selectedDuration = null;

		int selectedDurationId = radioGroupDuration.getCheckedRadioButtonId();
		if (selectedDurationId == R.id.radio_10_minutes) {
			selectedDuration = "10";
		} else if (selectedDurationId == R.id.radio_15_minutes) {
			selectedDuration = "15";
		} else if (selectedDurationId == R.id.radio_20_minutes) {
			selectedDuration = "20";
		} else if (selectedDurationId == R.id.radio_25_minutes) {
			selectedDuration = "25";
		} else if (selectedDurationId == R.id.radio_custom_minutes) {
			// An empty custom entry fails the check below.
			selectedDuration = editCustomMinutes.getText().toString();
		}

		int selectedReasonId = radioGroupReason.getCheckedRadioButtonId();
		if (selectedReasonId == R.id.radio_closing_early) {
			reason.set(getString(R.string.closing_early));
		} else if (selectedReasonId == R.id.radio_problem_restaurant) {
			reason.set(getString(R.string.problem_in_restaurant));
		} else if (selectedReasonId == R.id.radio_out_of_items) {
			reason.set(getString(R.string.out_of_item_s));
		} else if (selectedReasonId == R.id.radio_other_reason) {
			reason.set(editOtherReason.getText().toString());
		}

		// Both a non-empty duration and a non-empty reason are required before sending.
		if (selectedDuration != null && !selectedDuration.isEmpty() && !TextUtils.isEmpty(reason.get())) {
			// For example, choosing 15 sets now + 15 × 60 × 1000, that is now + 900000 ms.
			pausedUntilMillis.set(System.currentTimeMillis() + Long.parseLong(selectedDuration) * 60 * 1000);
			// The dialog is dismissed manually because the custom listener replaced its automatic
			// dismissal.
			alertDialog.dismiss();
			onPauseConfirmed.run();
		} else {
			// The dialog stays open so the user can correct the choice.
			errorText.setVisibility(View.VISIBLE);
		}
	}

	private void sendPauseRequest(AtomicLong pausedUntilMillis, AtomicReference<String> reason) {
		setLoading(true);
		// Passes isOnline as it was before the change; a resume reaches here with 0 and an empty
		// reason.
		ApiClient.getInstance().setUberStoreStatus(isOnline, pausedUntilMillis.get(), reason.get(), (jsonObject, error) -> onToggleResult((JSONObject) jsonObject, (String) error));
	}

	private void onToggleResult(JSONObject response, String error) {
		// Also hides the progress bar shown by sendPauseRequest, and the redraw at the end hides
		// fetchingText again.
		setLoading(false);

		if (TextUtils.isEmpty(error)) {
			// Toggle online/offline
			isOnline = !isOnline;
			// Joins two strings, for example the store-is-now prefix followed by the online label.
			PosHelper.showSnackbar(this, getString(R.string.store_is_now) + getString(isOnline ? R.string.online : R.string.paused), true);
		} else {
			PosHelper.showSnackbar(this, error, true);
		}

		updateStatusViews();
	}
}
