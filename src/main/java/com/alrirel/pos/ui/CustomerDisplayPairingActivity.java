/*
 * Takes an IP address for a LAN customer display, checks it and asks LanCustomerDisplay to pair
 * with it. On success the address is stored in the default shared preferences under
 * CUSTOMER_DISPLAY_IP, reloaded by LanCustomerDisplay and returned to the caller under IP_ADDRESS
 * before the screen closes. On failure the error is shown as a toast and the screen stays open so
 * the user can retry.
 */
package com.alrirel.pos.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.elvenix.LanCustomerDisplay;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CustomerDisplayPairingActivity extends AppCompatActivity {
    /**
    *
             * @param ipAddress initial IP address to fill, which can be empty or null.
     */
    public static Intent newIntent(Context context, String ipAddress)
    {
        Intent intent = new Intent(context, CustomerDisplayPairingActivity.class);
        // IP_ADDRESS is the key both for the pre-filled input and for the address returned as the
        // result.
        intent.putExtra("IP_ADDRESS", ipAddress);
        return intent;
    }

    private TextInputEditText ipAddressInput;
    private TextInputLayout ipAddressLayout;
    private ProgressDialog progressDialog;

    private void dismissProgressDialog()
    {
        // The null check and reset let both the pairing callbacks and onDestroy call this without
        // closing the same dialog twice.
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void onPairClicked(View v)
    {
        attemptPairing();
    }

    private void attemptPairing() {
        final String ipAddress = PosHelper.toStringOrEmpty(ipAddressInput.getText());
        // The empty check comes before the pattern check so the user sees a separate message for a
        // missing address and for a malformed one.
        if (TextUtils.isEmpty(ipAddress)) {
            ipAddressLayout.setError(getString(R.string.enter_ip_address));
            ipAddressLayout.setErrorEnabled(true);
            return;
        }

        if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
            ipAddressLayout.setError(getString(R.string.invalid_ip_address));
            ipAddressLayout.setErrorEnabled(true);
            return;
        }

        // Clears any error left from an earlier attempt once the address passes both checks.
        ipAddressLayout.setErrorEnabled(false);

        progressDialog = PosHelper.showProgressDialog(this,
                getString(R.string.loading),
                getString(R.string.please_wait),
                true);

        // The success callback receives an unused value, while the failure callback receives an
        // object that is shown as the toast text.
        LanCustomerDisplay.pairDisplay(ipAddress).then(o -> {
            dismissProgressDialog();
            Toast.makeText(CustomerDisplayPairingActivity.this, R.string.successfully_paired, Toast.LENGTH_SHORT).show();

            // The address is saved before loadIpFromPreferences is called so that the reload picks
            // up the new value.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString("CUSTOMER_DISPLAY_IP", ipAddress).apply();

            LanCustomerDisplay.loadIpFromPreferences();

            Intent intent = new Intent();
            intent.putExtra("IP_ADDRESS", ipAddress);
            setResult(RESULT_OK, intent);
            finish();
            // The then callback must return a value, and null is returned here.
            return null;
        }).fail(o -> {
            dismissProgressDialog();
            Toast.makeText(CustomerDisplayPairingActivity.this, (CharSequence)o, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_customer_display_pairing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ipAddressLayout = findViewById(R.id.ipAddressContainerText);
        ipAddressInput = findViewById(R.id.ipAddressText);

        // A null or empty extra leaves the field blank.
        String ip = getIntent().getStringExtra("IP_ADDRESS");
        if (!TextUtils.isEmpty(ip)) {
            ipAddressInput.setText(ip);
        }

        findViewById(R.id.pairButton).setOnClickListener(this::onPairClicked);
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog left open if the activity is destroyed while pairing is still
        // running.
        dismissProgressDialog();
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
