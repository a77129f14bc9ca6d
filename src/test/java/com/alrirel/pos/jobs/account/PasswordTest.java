/*
 * Covers password recovery from the login screen and a password change from Settings. Recovery is
 * tried twice in a row: an unknown address gets an error in place, and a known one gets a
 * confirmation dialog that leads back to login. The change test runs through a mismatch caught on
 * the form, then a wrong current password reported after a request, then a success. That success
 * is confirmed by asking the backend for a token with the new password.
 */
package com.alrirel.pos.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.ChangePasswordActivity;
import com.alrirel.pos.ui.LoginActivity;
import com.alrirel.pos.ui.PasswordRecoveryActivity;
import com.alrirel.pos.ui.SettingsActivity;
import com.flexi.pos.steward.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {
    /**
     * Throws if the id is not in the activity's layout or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recoveryMailGoesToAKnownAddressOnly() {
        Pos.company("owner_64_shop_46_example", "RETAIL_SHOP"); // signed up as owner@shop.example
        Activity login = Pos.start();
        Pos.click(login, R.id.loginSwitchButton);
        Pos.type(login, R.id.companyText, "nobody@shop.example");
        // The address typed into the company field is carried over to the recovery screen, as the
        // next assertion checks.
        Pos.click(login, R.id.forgotPasswordTextView);
        Activity recovery = Pos.follow();
        assertEquals(PasswordRecoveryActivity.class, recovery.getClass());
        assertEquals("nobody@shop.example", text(recovery, R.id.emailAddressText));
        Pos.click(recovery, R.id.sendEmailButton);
        // Any non-empty error text marks that the recovery request has answered.
        Pos.waitFor(() -> text(recovery, R.id.errorText).length() > 0);
        assertEquals("No account found for nobody@shop.example", text(recovery, R.id.errorText));

        Pos.type(recovery, R.id.emailAddressText, "owner@shop.example");
        Pos.click(recovery, R.id.sendEmailButton);
        Pos.waitFor(() -> "Recovery mail sent".equals(Account.dialogTitle()));
        assertEquals(LoginActivity.class, Pos.press(DialogInterface.BUTTON_POSITIVE).getClass());
    }

    @Test
    public void changePasswordFromSettings() {
        Pos.company("pwco", "RETAIL_SHOP");
        Activity main = Pos.login("pwco", "Owner");
        Activity settings = Pos.nav(main, R.string.navdrawer_item_settings);
        assertEquals(SettingsActivity.class, settings.getClass());
        Pos.click(settings, R.id.changePasswordButton);
        Activity change = Pos.follow();
        assertEquals(ChangePasswordActivity.class, change.getClass());
        Pos.type(change, R.id.passwordText, Pos.PASSWORD);
        Pos.type(change, R.id.newPasswordText, "newpass1");
        Pos.type(change, R.id.confirmPasswordText, "newpass2");
        Pos.click(change, R.id.okButton);
        // The mismatch is caught on the form before any request, so the error is checked without
        // waiting.
        assertEquals("Passwords do not match", Account.error(change, R.id.confirmPasswordContainer));

        // The confirmation now matches the new password, which leaves only the wrong current
        // password to fail.
        Pos.type(change, R.id.passwordText, "wrong");
        Pos.type(change, R.id.confirmPasswordText, "newpass1");
        Pos.click(change, R.id.okButton);
        Pos.waitFor(() -> text(change, R.id.errorText).length() > 0);
        assertEquals("Invalid username or password", text(change, R.id.errorText));

        Pos.type(change, R.id.passwordText, Pos.PASSWORD);
        Pos.click(change, R.id.okButton);
        Pos.waitFor(change::isFinishing);
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class, Pos.follow().getClass());
        // A token issued for the new password shows the change reached the backend, not only the
        // local screen.
        assertTrue(Pos.post("terminal/token", "clientId=pwco&password=newpass1").contains("\"token\""));
    }
}
