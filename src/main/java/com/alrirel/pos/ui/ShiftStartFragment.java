/*
 * A click checks "Modify Shifts", opening the elevation screen when needed, and then startShift
 * validates the cash, builds the Shift, writes it and saves it locally. The host activity is told
 * only if it implements ShiftStartedListener; otherwise the shift is just stored. parseCash is
 * package-wide and is shared with ShiftActivity's end-shift dialog. progressDialog follows the
 * fragment's view and is closed in onDestroyView.
 */
package com.alrirel.pos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Shift;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a shift on this terminal with its starting cash. The shift is written to Firestore
 * "shifts" under its terminal and start time and kept as the current shift; the hosting activity
 * hears of it through ShiftStartedListener. Needs "Modify Shifts".
 */
public class ShiftStartFragment extends Fragment {

    private static final Logger log = LoggerFactory.getLogger(ShiftStartFragment.class);

    /**
     * Request code for the elevation screen; because this fragment starts it, the result comes
     * back to this fragment's onActivityResult.
     */
    private static final int REQUEST_ELEVATION = 1;

    private EditText startingCashText;
    private ProgressDialog progressDialog;

    public interface ShiftStartedListener {
        void onShiftStarted(Shift shift);
    }

    /**
     * An empty field counts as 0. A negative or unreadable amount gives null.
     */
    static Double parseCash(EditText text) {
        String value = PosHelper.toStringOrEmpty(text.getText()).trim();
        try {
            // The text is trimmed first. For example, " 12.50 " gives 12.5 and "abc" gives null.
            double cash = TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
            return cash < 0 ? null : cash;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void onStartClicked(View view) {
        ApplicationEx.checkPrivilege("Modify Shifts", result -> {
            if ((Boolean) result) {
                startShift();
            } else {
                // Opened from this fragment so that an approved result calls startShift again.
                startActivityForResult(PermissionElevationActivity.createIntent(getContext(),
                        "Modify Shifts", "Start shift", null), REQUEST_ELEVATION);
            }
        });
    }

    private void startShift() {
        Double startingCash = parseCash(startingCashText);
        // A null amount stops the start before anything is written.
        if (startingCash == null) {
            Toast.makeText(getContext(), R.string.invalid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        Shift shift = new Shift();
        // The start time and terminal id are set before getDocId is called, since they make up the
        // document id.
        shift.startTime = System.currentTimeMillis();
        shift.terminalId = PosHelper.getDeviceSequenceNumber();
        shift.startedBy = ApplicationEx.getUserName();
        shift.startingCash = startingCash;

        progressDialog = PosHelper.showProgressDialog(getContext(), getString(R.string.action_in_progress),
                getString(R.string.please_wait), true);
        PosHelper.getClientCollection("shifts").document(shift.getDocId()).set(shift)
                .addOnCompleteListener(task -> {
                    dismissProgressDialog();
                    if (!task.isSuccessful()) {
                        log.warn("Failed to start shift. {}", task.getException() == null ? "unknown error" : task.getException().getLocalizedMessage(), task.getException());
                        // The write can finish after the fragment has been detached, in which case
                        // getContext would be null, so the toast is skipped.
                        if (isAdded()) {
                            Toast.makeText(getContext(), R.string.error_occurred_try_again, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    log.info("Shift started: {}", shift);
                    // The local current shift is saved only after Firestore confirms the write.
                    PosHelper.saveCurrentShift(shift);
                    BackendApi.getInstance().addAuditRecord("start_shift", "Shift started. Doc: " + shift.getDocId());
                    if (isAdded()) {
                        // Clearing the field stops the same amount from being submitted twice by
                        // accident.
                        startingCashText.setText("");
                        // The host is optional; an activity that does not implement the listener
                        // is simply not told.
                        if (getActivity() instanceof ShiftStartedListener) {
                            ((ShiftStartedListener) getActivity()).onShiftStarted(shift);
                        }
                    }
                });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An approved elevation goes straight to startShift, which reads the cash field again.
        if (requestCode == REQUEST_ELEVATION && resultCode == Activity.RESULT_OK) {
            startShift();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shift_start, container, false);
        startingCashText = view.findViewById(R.id.startingCashText);
        view.findViewById(R.id.startShiftButton).setOnClickListener(this::onStartClicked);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog together with the view so it does not outlive the layout it belongs
        // to.
        dismissProgressDialog();
        super.onDestroyView();
    }
}
