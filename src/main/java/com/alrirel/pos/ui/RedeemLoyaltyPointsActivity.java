/*
 * Dialog-style screen that shows a customer's loyalty point balance and, after a yes/no
 * confirmation, returns the whole balance to the caller for redemption. If the caller supplies the
 * balance, it is shown at once. Otherwise BackendApi fetches it asynchronously while a progress
 * circle replaces the controls. showLoyaltyPoints stores the balance in a field, and
 * onRedeemConfirmed later puts that field in the result. A non-empty redeem error from the caller
 * blocks redemption by showing that message instead of the confirmation dialog.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.ui.widget.CardButton;

public class RedeemLoyaltyPointsActivity extends AppCompatActivity {

    private static final String EXTRA_CUSTOMER_NAME = "CUSTOMER_NAME";
    private static final String EXTRA_CUSTOMER_DISPLAY_NAME = "CUSTOMER_DISPLAY_NAME";
    /**
     * The same key carries the optional balance on input and the redeemed points in the result.
     */
    private static final String EXTRA_LOYALTY_POINTS = "LOYALTY_POINTS";
    private static final String EXTRA_REDEEM_ERROR = "REDEEM_ERROR";

    /**
     * Passing null loyaltyPoints leaves the extra out, so onCreate's hasExtra check fails and the
     * balance is fetched from the backend.
     */
    public static Intent createIntent(Context context, String customerLoginName, String customerDisplayName,
            Double loyaltyPoints, String redeemError) {

        Intent intent = new Intent(context, RedeemLoyaltyPointsActivity.class);

        intent.putExtra(EXTRA_CUSTOMER_NAME, customerLoginName);
        intent.putExtra(EXTRA_CUSTOMER_DISPLAY_NAME, customerDisplayName);
        intent.putExtra(EXTRA_REDEEM_ERROR, redeemError);

        if (loyaltyPoints != null) {
            intent.putExtra(EXTRA_LOYALTY_POINTS, loyaltyPoints);
        }

        return intent;
    }

    private Button cancelButton;

    private CardButton redeemButton;

    private TextView loyaltyPointsText;

    /**
     * When non-empty, this message is shown instead of the confirmation, and nothing is redeemed.
     */
    private String redeemError;

    private ProgressBar progressBar;

    private View controlsContainer;

    /**
     * Holds the balance last shown and is the amount returned on confirmation. It stays 0 until
     * showLoyaltyPoints runs.
     */
    private double loyaltyPoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_redeem_loyalty_points);

        String customerLoginName = getIntent().getStringExtra(EXTRA_CUSTOMER_NAME);
        String customerDisplayName = getIntent().getStringExtra(EXTRA_CUSTOMER_DISPLAY_NAME);

        Double points = null;
        // hasExtra tells an absent balance apart from a real 0, which getDoubleExtra alone cannot
        // do.
        if (getIntent().hasExtra(EXTRA_LOYALTY_POINTS)) {
            points = getIntent().getDoubleExtra(EXTRA_LOYALTY_POINTS, 0);
        }

        redeemError = getIntent().getStringExtra(EXTRA_REDEEM_ERROR);

        redeemButton = findViewById(R.id.redeemButton);
        cancelButton = findViewById(R.id.cancelButton);

        TextView customerNameText = findViewById(R.id.customerNameText);
        loyaltyPointsText = findViewById(R.id.loyaltyPointsText);

        progressBar = findViewById(R.id.progressCircle);
        controlsContainer = findViewById(R.id.controlsContainer);

        redeemButton.setText(getString(R.string.redeem));
        customerNameText.setText(customerDisplayName);

        redeemButton.setOnClickListener(v -> onRedeemClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        if (points != null) {
            showLoyaltyPoints(points);

        } else {
            showLoading(true);

            // Both callbacks check isActivityGone, since the answer may arrive after the screen
            // has closed.
            BackendApi.getInstance().getCustomerLoyaltyPoints(customerLoginName)
                    .then(this::onLoyaltyPointsLoaded)
                    .fail(this::onLoyaltyPointsFailed);
        }
    }

    private void onRedeemClicked(View view) {
        confirmRedeem();
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private Object onLoyaltyPointsLoaded(Object resultObject) {
        if (!PosHelper.isActivityGone(this)) {
            showLoading(false);

            // The cast expects the backend to resolve with a Double balance.
            showLoyaltyPoints((Double) resultObject);
        }

        return null;
    }

    private void onLoyaltyPointsFailed(Object errorDescription) {
        if (!PosHelper.isActivityGone(this)) {
            showLoading(false);
            // Without a balance, redemption is hidden, while cancel stays visible because
            // showLoading(false) ran first.
            redeemButton.setVisibility(View.GONE);

            Toast.makeText(this, R.string.customer_loyalty_fetch_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The whole stored balance is returned, not a partial amount.
     */
    private void onRedeemConfirmed(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LOYALTY_POINTS, loyaltyPoints);

        setResult(RESULT_OK, intent);

        finish();
    }

    private void confirmRedeem() {
        // The caller's error takes priority over confirmation, and the dialog is never shown while
        // it is set.
        if (!TextUtils.isEmpty(redeemError)) {
            Toast.makeText(this, redeemError, Toast.LENGTH_SHORT).show();
            return;
        }

        PosHelper.showBuilderDialogSafely(
                new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm_action)
                        .setMessage(R.string.confirm_redeem_loyalty_points)
                        .setPositiveButton(android.R.string.yes, this::onRedeemConfirmed)
                        .setNegativeButton(android.R.string.no, null)
        );
    }

    private void showLoading(boolean showLoading) {
        // The controls and the progress circle are always in opposite states: loading hides the
        // controls and cancel, and shows the circle.
        controlsContainer.setVisibility(showLoading ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(showLoading ? View.GONE : View.VISIBLE);

        progressBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the loyalty points summary in UI.
     *
     * @param loyaltyPoints The loyalty points.
     */
    private void showLoyaltyPoints(double loyaltyPoints) {
        this.loyaltyPoints = loyaltyPoints;
        loyaltyPointsText.setText(PosHelper.formatPrice(this.loyaltyPoints));

        // A balance below 0.01, such as 0.004 or any negative value, hides the redeem button. No
        // code here shows it again.
        if (this.loyaltyPoints < 0.01) {
            redeemButton.setVisibility(View.GONE);
        }
    }
}
