/*
 * Follows a session through its endings and handovers: logging out from the drawer, locking the
 * screen to switch to another user, and a second user approving a privilege the logged-in user
 * lacks. Logout is checked by the preference keys it removes and the one it adds, by the Firebase
 * user being gone and by the login form being filled in again. Mary holds only Charge in both the
 * switch and the approval tests, and the drawer check and the refused approval rest on that.
 */
package com.alrirel.pos.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.LoginActivity;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.PermissionElevationActivity;
import com.alrirel.pos.ui.SwitchUserActivity;
import com.flexi.pos.steward.R;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

public class SessionTest extends AppTest {
    @Test
    public void logOutFromTheDrawer() {
        Pos.company("outco", "RESTAURANT");
        // A printer, plus a Receipt Printer setting that names it, makes login store
        // RECEIPT_PRINTER, which logout must then remove.
        BackendServer.addEntry("outco", "printers", "{\"name\":\"Front\",\"ipAddress\":\"127.0.0.1\",\"port\":9100,\"model\":\"TP-80\"}");
        BackendServer.addEntry("outco", "settings", "{\"name\":\"Receipt Printer\",\"value\":\"Front\"}");
        Activity main = Pos.login("outco", "Owner");
        assertTrue(Account.prefs().contains("RECEIPT_PRINTER"));
        // The token is kept so the test can check that logout moves it to PREVIOUS_AUTH_TOKEN
        // instead of only dropping it.
        String token = Account.prefs().getString("AUTH_TOKEN", null);
        Pos.nav(main, R.string.navdrawer_item_logout);
        assertEquals("Confirm logout", Account.dialogTitle());
        Activity login = Pos.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, login.getClass());
        // Each listed key is session data that logout must clear; the key doubles as the
        // assertion's message, so a failure names it.
        for (String key : new String[]{"USER_NAME", "AUTH_TOKEN", "SETTINGS", "USERS", "FIREBASE_AUTH_TOKEN", "RECEIPT_PRINTER"}) {
            assertFalse(key, Account.prefs().contains(key));
        }
        assertEquals(token, Account.prefs().getString("PREVIOUS_AUTH_TOKEN", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // the next login is offered for the same company and user
        assertEquals("outco", ((TextView) login.findViewById(R.id.companyText)).getText().toString());
        // The login controls are visible right away, so no loginSwitchButton press is needed to
        // sign in again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginControlsLayout).getVisibility());
    }

    @Test
    public void lockTheScreenAndSwitchUser() throws Exception {
        Pos.company("lockco", "RESTAURANT");
        Account.employee("lockco", "Mary", "Charge");
        Activity main = Pos.login("lockco", "Owner");
        Activity lock = Pos.nav(main, R.string.navdrawer_item_switch_user);
        assertEquals(SwitchUserActivity.class, lock.getClass());
        // isSwitchingUser is read statically while the lock screen is up, and a successful unlock
        // clears it, as checked further down.
        assertTrue(SwitchUserActivity.isSwitchingUser());
        ((Spinner) lock.findViewById(R.id.userSpinner)).setSelection(0); // Mary, Owner
        Pos.type(lock, R.id.passwordText, "wrong");
        Pos.click(lock, R.id.unlockButton);
        // The error sits on the password field itself, not in a separate error view.
        assertEquals("Authentication failed", ((TextView) lock.findViewById(R.id.passwordText)).getError().toString());
        lock.onBackPressed(); // the lock stays
        assertFalse(lock.isFinishing());

        Pos.type(lock, R.id.passwordText, Pos.PASSWORD);
        Pos.click(lock, R.id.unlockButton);
        // The right password for Mary returns to MainActivity as her; the drawer of that same main
        // activity then drops Back Office.
        assertEquals(MainActivity.class, Pos.follow().getClass());
        assertFalse(SwitchUserActivity.isSwitchingUser());
        assertEquals("Mary", Account.prefs().getString("USER_NAME", null));
        assertFalse(Account.drawer(main).contains("Back Office"));
        assertTrue(Pos.texts(main).contains("Mary\nlockco\n"));
    }

    @Test
    public void anotherUserApprovesAPrivilege() throws Exception {
        Pos.company("elevco", "RESTAURANT");
        Account.employee("elevco", "Mary", "Charge");
        Activity main = Pos.login("elevco", "Mary");
        // drawerOpenButton needs the Open Cash Drawer privilege, which Mary lacks, so the app
        // opens an approval screen instead of the drawer.
        Pos.click(main, R.id.drawerOpenButton);
        Activity approve = Pos.follow();
        assertEquals(PermissionElevationActivity.class, approve.getClass());
        assertEquals("Open Cash Drawer", ((TextView) approve.findViewById(R.id.requiredPrivilegeText)).getText().toString());
        // Mary's own credentials are refused with a message naming the missing privilege; then
        // only the username changes to Owner, and the password field keeps Pos.PASSWORD.
        Pos.type(approve, R.id.usernameText, "Mary");
        Pos.type(approve, R.id.passwordText, Pos.PASSWORD);
        Pos.click(approve, R.id.okButton);
        TextView error = approve.findViewById(R.id.errorText);
        Pos.waitFor(() -> error.getText().length() > 0);
        assertEquals("User Mary does not have the privilege: Open Cash Drawer", error.getText().toString());

        Pos.type(approve, R.id.usernameText, "Owner");
        Pos.click(approve, R.id.okButton);
        // On approval the screen finishes, MainActivity comes back, and the cash drawer action
        // goes ahead, as its toast shows.
        Pos.waitFor(approve::isFinishing);
        assertEquals(MainActivity.class, Pos.follow().getClass());
        assertEquals("Cash drawer opened", ShadowToast.getTextOfLatestToast());
    }
}
