/*
 * Exercises BackendApi's callback methods through a helper that blocks until the callback fires
 * and then returns its two values. Each test creates its own company. The session test edits
 * AUTH_TOKEN in the shared preferences between calls to steer which answer comes back. The offline
 * test stops the backend and restarts it in a finally block, so tests that run later still find it
 * up.
 */
package com.alrirel.pos.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.ui.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.function.Consumer;

import app.callback.BackendApi;
import backend.BackendServer;

/** The rules the account jobs rest on: tokens, the forced logout on a 401 invalid_token, the offline privilege check. */
public class RulesTest extends AppTest {
    /** Runs a BackendApi call and waits for its callback's two values. */
    private static Object[] call(Consumer<BackendApi.PairCallback> request) {
        // Three slots: the callback's two values and a done flag. The flag is needed because both
        // values can legitimately be null, so nulls alone cannot show that the callback ran.
        Object[] answer = new Object[3];
        request.accept((first, second) -> {
            answer[0] = first;
            answer[1] = second;
            answer[2] = true;
        });
        Pos.waitFor(() -> answer[2] != null);
        return answer;
    }

    @Test
    public void backendApiLogsInAndAddsAndFetchesAReceipt() throws Exception {
        Pos.company("apico", "RESTAURANT");
        BackendApi api = BackendApi.getInstance();
        // A wrong password answers with the message as the first value and null as the second; the
        // successful call below returns the token JSON as the second value.
        Object[] rejected = call(cb -> api.getAuthToken("Owner", "wrong", "apico", "dev1", cb));
        assertEquals("Invalid username or password", rejected[0]);
        assertNull(rejected[1]);
        // Besides the token string, the answer carries the company's info, with companyName under
        // info.
        JSONObject token = (JSONObject) call(cb -> api.getAuthToken("Owner", Pos.PASSWORD, "apico", "dev1", cb))[1];
        assertEquals("apico", token.getJSONObject("info").getString("companyName"));
        assertFalse(token.getString("token").isEmpty());

        // Logging in through the app before the receipt calls gives them a stored session to run
        // under.
        Pos.login("apico", "Owner");
        Receipt receipt = new Receipt();
        receipt.status = Receipt.Status.PREPARING;
        receipt.steward = "Owner";
        ReceiptItem tea = new ReceiptItem();
        tea.itemName = "Tea";
        tea.itemDisplayName = "Tea";
        tea.itemPrice = 100;
        tea.quantity = 2;
        receipt.items = new ReceiptItem[]{tea};
        // assignClientRef gives the receipt the clientRef that is used below to fetch it back.
        receipt.assignClientRef();
        // A null second value is addReceipt's no-error answer.
        assertNull(call(cb -> api.addReceipt(receipt, cb))[1]);
        Receipt fetched = (Receipt) call(cb -> api.getReceiptByClientRef(receipt.clientRef, cb))[0];
        assertEquals(Receipt.Status.PREPARING, fetched.status);
        assertEquals("Tea", fetched.items[0].itemName);
        // The three-argument assertEquals compares as doubles with zero tolerance: 2 written, 2
        // read back.
        assertEquals(2, fetched.items[0].quantity, 0);
    }

    @Test
    public void aRejectedTokenLogsTheUserOut() throws Exception {
        Pos.company("tokco", "RESTAURANT");
        Pos.login("tokco", "Owner");
        BackendApi api = BackendApi.getInstance();
        // no token: nothing is sent, and no logout
        Account.prefs().edit().putString("AUTH_TOKEN", "null").commit();
        // The generic error arrives as the second value of getCompany's callback.
        assertEquals("An error occurred. Please try again.", call(api::getCompany)[1]);
        // a 401 on a privilege check is its answer (no local fallback, no logout)
        Account.prefs().edit().putString("AUTH_TOKEN", "revoked").commit();
        Object[] denied = call(cb -> api.authorizeUser("Owner", Pos.PASSWORD, "Charge", cb));
        assertEquals(false, denied[0]);
        assertEquals("Invalid or expired access token", denied[1]);
        assertFalse(Account.prefs().contains("FORCE_LOGOUT_MESSAGE"));
        // any other 401 invalid_token ends the session
        call(api::getCompany);
        // The logout message is stored in preferences first, and the dialog is read only after
        // Pos.idle has let the pending work run.
        assertEquals("Your session has expired. Please log in again.", Account.prefs().getString("FORCE_LOGOUT_MESSAGE", null));
        Pos.idle();
        assertEquals("You have been logged out", Account.dialogTitle());
        Activity login = Pos.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class, login.getClass());
        // Confirming the dialog returns to LoginActivity with USER_NAME removed.
        assertFalse(Account.prefs().contains("USER_NAME"));
    }

    @Test
    public void privilegeChecksFallBackToCachedUsersWhenTheServerIsDown() throws Exception {
        Pos.company("offco", "RESTAURANT");
        // Mary is added before the owner logs in, so her record exists while the app is still
        // connected; the offline answers below depend on it.
        Account.employee("offco", "Mary", "Charge");
        Pos.login("offco", "Owner");
        BackendApi api = BackendApi.getInstance();
        // With the backend stopped, each answer must come from the app's own copy of the users:
        // the right password with a held privilege grants, while a missing privilege, a wrong
        // password or an unknown user each deny.
        BackendServer.stop();
        try {
            assertEquals(true, call(cb -> api.authorizeUser("Mary", Pos.PASSWORD, "Charge", cb))[0]);
            assertEquals(false, call(cb -> api.authorizeUser("Mary", Pos.PASSWORD, "Refund", cb))[0]);
            assertEquals(false, call(cb -> api.authorizeUser("Mary", "wrong", "Charge", cb))[0]);
            assertEquals(false, call(cb -> api.authorizeUser("Nobody", Pos.PASSWORD, "Charge", cb))[0]);
        } finally {
            // Restarting in finally keeps the backend up for the following tests, even when an
            // assertion fails.
            BackendServer.start();
        }
    }
}
