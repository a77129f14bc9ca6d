/*
 * Drives the login flow against the backend: an owner and a privileged employee signing in, a
 * forced update when the backend's minimum version is above the app's, and field validation
 * followed by a rejected password. Each test creates its own company under its own key before
 * doing anything else. Success is read from the shared preferences the app writes (USER_NAME,
 * COMPANY_NAME, AUTH_TOKEN), from the Firebase user and from the titles the nav drawer shows.
 */
package com.alrirel.pos.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.ui.LoginActivity;
import com.alrirel.pos.ui.MainActivity;
import com.flexi.pos.steward.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

public class LoginTest extends AppTest {
    @Test
    public void ownerLogsInAndLandsOnTheSaleScreen() {
        Pos.company("acme", "RESTAURANT");
        // The item is written straight to Firestore under clients/acme/items before login, and the
        // menu check below waits for its name, "Tea", to appear.
        FirebaseFirestore.getInstance().collection("clients").document("acme").collection("items").document("Tea")
                .set(Map.of("name", "Tea", "displayName", "Tea", "price", 100.0, "directSell", true));
        Activity main = Pos.login("acme", "Owner");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Owner", Account.prefs().getString("USER_NAME", null));
        assertEquals("acme", Account.prefs().getString("COMPANY_NAME", null));
        assertNotNull(Account.prefs().getString("AUTH_TOKEN", null));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // the menu of items, the receipt pane (on a phone: the order button) and the drawer with its items
        Pos.waitFor(() -> Pos.texts(main).contains("Tea"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.receiptButton).getVisibility());
        List<String> items = Account.drawer(main);
        // The list is compared in order, so a new drawer entry or a reordering changes this
        // expectation; this restaurant owner sees both Tables and Back Office.
        assertEquals(List.of("Home", "Ongoing Receipts", "Receipts", "Returns", "Tables", "Customers", "Settings",
                "Switch User", "Log Out", "Back Office", "Help"), items);
        // The header is matched as the user name and then the company key, each followed by a
        // newline, among the texts Pos.texts collects.
        assertTrue(Pos.texts(main).contains("Owner\nacme\n"));
    }

    @Test
    public void employeeLogsInWithTheirPrivileges() throws Exception {
        Pos.company("acme2", "RETAIL_SHOP");
        // Account.employee puts her in the Main branch with Pos.PASSWORD, which is why Pos.login
        // can sign her in without a password given here.
        Account.employee("acme2", "Mary", "Charge");
        Activity main = Pos.login("acme2", "Mary");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Mary", Account.prefs().getString("USER_NAME", null));
        // no Back Office without its privilege, no Tables outside a restaurant
        assertEquals(List.of("Home", "Ongoing Receipts", "Receipts", "Returns", "Customers", "Settings",
                "Switch User", "Log Out", "Help"), Account.drawer(main));
    }

    @Test
    public void aMinimumVersionAboveTheAppForcesTheUpdate() {
        Pos.company("oldapp", "RESTAURANT");
        BackendServer.setMinimumAppVersion("oldapp", 2.0); // the app is 1.0
        Pos.login("oldapp", "Owner");
        // The prompt appears asynchronously, so the wait polls until the latest dialog is both
        // showing and carries this title; reading getLatestDialog once could catch no dialog or an
        // earlier one.
        Pos.waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && "New Version Available".equals(Account.dialogTitle());
        });
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // With the negative button gone, Update is the only button the prompt offers.
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRejected() throws Exception {
        Pos.company("acme3", "RESTAURANT");
        Account.employee("acme3", "Mary");
        Activity login = Pos.start();
        Pos.click(login, R.id.loginSwitchButton);
        // Before loginAsEmployeeButton is pressed, the form requires only company and password;
        // after it, a username is required too, as the next block checks.
        Pos.click(login, R.id.loginButton);
        assertEquals("Enter company", Account.error(login, R.id.companyContainer));
        assertEquals("Enter password", Account.error(login, R.id.passwordContainer));
        Pos.click(login, R.id.loginAsEmployeeButton);
        Pos.type(login, R.id.companyText, "acme3");
        Pos.click(login, R.id.loginButton);
        // The typed company clears its error on the next submit, while the still-empty username
        // now fails.
        assertEquals(null, Account.error(login, R.id.companyContainer));
        assertEquals("Enter username", Account.error(login, R.id.usernameContainer));

        Pos.type(login, R.id.usernameText, "Mary");
        Pos.type(login, R.id.passwordText, "wrong");
        Pos.click(login, R.id.loginButton);
        // The message appears only after the login request answers, so the test waits instead of
        // asserting at once.
        Pos.waitFor(() -> Pos.texts(login).contains("Invalid username or password"));
        assertFalse(login.isFinishing());
        // The activity that follows is still LoginActivity and USER_NAME stays unset, so the
        // failed login leaves no session behind.
        assertEquals(LoginActivity.class, Pos.follow().getClass());
        assertEquals(null, Account.prefs().getString("USER_NAME", null));
    }
}
