/*
 * The static switchingUser flag is set in onCreate and cleared only after a successful unlock, so
 * it outlives this instance and stays true until someone unlocks. Names come from the cached users
 * and are sorted, with the current user preselected. checkPasswordHash answers asynchronously, and
 * onPasswordChecked then either rejects the attempt or switches the user, records an audit entry
 * and returns RESULT_OK. The Done key on the keyboard follows the same path as the unlock button.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.AppDataCache;
import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lock screen. It stays until a cached user enters the right password, checked locally
 * against the cached USERS, and then makes that user the current one. While it is up,
 * isSwitchingUser() is true, so MainActivity locks again if it resumes first.
 */
public class SwitchUserActivity extends AppCompatActivity {

    private static final Logger log = LoggerFactory.getLogger(SwitchUserActivity.class);

    /**
     * Static so that other screens can ask about it with no reference to this activity.
     */
    private static boolean switchingUser = false;

    private Spinner userSpinner;
    private EditText passwordText;

    public static Intent createIntent(Context context) {
        return new Intent(context, SwitchUserActivity.class);
    }

    public static boolean isSwitchingUser() {
        return switchingUser;
    }

    private void onUnlockClicked(View view) {
        // With no cached users the spinner has no selection, and the name is then empty.
        final String userName = userSpinner.getSelectedItem() == null ? "" : userSpinner.getSelectedItem().toString();
        String password = PosHelper.toStringOrEmpty(passwordText.getText());
        // An empty password is rejected locally, before any check is made.
        if (TextUtils.isEmpty(password)) {
            passwordText.setError(getString(R.string.enter_password));
            return;
        }
        // The check answers through a callback whose result is a Boolean.
        PosHelper.checkPasswordHash(userName, password, result -> onPasswordChecked(userName, (Boolean) result));
    }

    private void onPasswordChecked(String userName, Boolean matched) {
        // A failed attempt clears the password and marks the field; the lock stays.
        if (!matched) {
            log.info("Unlock failed for user {}", userName);
            passwordText.setText("");
            passwordText.setError(getString(R.string.authentication_failed));
            return;
        }

        // A new user name also changes the branch, which follows the user.
        if (!TextUtils.equals(userName, ApplicationEx.getUserName())) {
            log.info("User switched from {} to {}", ApplicationEx.getUserName(), userName);
            // Both stored names are set to the new user.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("USER_NAME", userName)
                    .putString("LAST_LOGGED_IN_USER_NAME", userName)
                    .apply();
            // Branch settings are reloaded only when the user actually changed.
            AppDataCache.refreshBranchSettings();
        }
        BackendApi.getInstance().addAuditRecord("unlock_screen", "Screen unlocked. User: " + userName);

        // The flag is cleared before finish, so a screen that resumes next no longer sees a lock
        // in progress.
        switchingUser = false;
        PosHelper.hideKeyboard(this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The lock cannot be dismissed; back only leaves the app.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        // Set before the layout is built, so the lock is reported as soon as this activity exists.
        switchingUser = true;
        setContentView(R.layout.activity_switch_user);
        setTitle(R.string.navdrawer_item_switch_user);

        userSpinner = findViewById(R.id.userSpinner);
        passwordText = findViewById(R.id.passwordText);

        List<String> userNames = new ArrayList<>(AppDataCache.getUsers().keySet());
        Collections.sort(userNames);
        userSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, userNames));
        // The current user is preselected only if it is among the cached users; otherwise the
        // first sorted name is shown.
        int current = userNames.indexOf(ApplicationEx.getUserName());
        if (current >= 0) {
            userSpinner.setSelection(current);
        }

        findViewById(R.id.unlockButton).setOnClickListener(this::onUnlockClicked);
        passwordText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the Done action unlocks; any other editor action is passed on as unhandled.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onUnlockClicked(v);
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }
}
