/*
 * Sends topic messages through Bg.push, which hands them to the messaging service as the platform
 * would, and checks the effect of each message kind. The effects covered are tray notifications
 * and the screen they open, recent table numbers, reloaded settings and receipts, status and log
 * uploads, data clearing and restart. messageRules covers the filters: a foreign topic, another
 * branch, another user, unparsable types, and the pending-upload check before clearData. The tray
 * and title helpers read posted notifications from Robolectric's NotificationManager shadow.
 */
package com.alrirel.pos.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.ui.MainActivity;
import com.alrirel.pos.ui.NotificationsActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util.PosHelper;
import backend.BackendServer;

/** Push messages from the company's topic, each kind to the result the code computes. */
public class PushTest extends AppTest {
    /**
     * Every notification the app posted and the shadow NotificationManager still holds.
     */
    static List<Notification> tray() {
        return shadowOf((NotificationManager) Bg.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * The title set on the notification builder is stored under EXTRA_TITLE.
     */
    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void trayNotificationOpensTodaysNotifications() {
        String co = "pushnote";
        Pos.company(co, "RESTAURANT");
        long now = System.currentTimeMillis();
        // Two stored notifications: n1 is from now, n0 is from 2 × 86,400,000 ms = 48 hours
        // earlier, so only n1 falls on today.
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("notifications").document("n1")
                .set(Map.of("title", "Stock low", "message", "Milk is running out", "timestamp", now, "type", 1));
        FirebaseFirestore.getInstance().collection("clients").document(co).collection("notifications").document("n0")
                .set(Map.of("title", "Stock low", "message", "Sugar ran out", "timestamp", now - 2 * 86400000L, "type", 1));
        Pos.login(co, "Owner");

        Bg.push(co, "notificationType", "STOCK", "title", "Stock low", "message", "Milk is running out", "type", "1",
                "timestamp", String.valueOf(now));
        Notification n = tray().get(0);
        assertEquals("Stock low", title(n));
        // The content intent can carry several intents as a back stack; the last one is the screen
        // on top, so that one is opened.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        Activity list = Pos.open(opens[opens.length - 1]);
        assertTrue(list instanceof NotificationsActivity);
        String shown = Pos.texts(list);
        assertTrue(shown, shown.contains("Stock low\nMilk is running out"));
        // The two-day-old notification is left out, showing that the list keeps to today.
        assertFalse(shown, shown.contains("Sugar"));
    }

    @Test
    public void commandsAndUpdatesReachTheirResults() throws Exception {
        String co = "pushall";
        Pos.company(co, "RESTAURANT");
        Pos.login(co, "Owner");

        // The value is a comma-separated list: "3,7" becomes the set {3, 7} for the Main branch.
        Bg.push(co, "tableInfo", "3,7", "branch", "Main");
        assertEquals(Set.of("3", "7"), ApplicationEx.getRecentTableNumbers());

        // The new value is stored first, so the reload that the push triggers fetches it.
        Bg.setting(co, "Tax 1", 12);
        Bg.push(co, "updatedEntity", "SETTINGS");
        // Settings reload asynchronously, so the test polls until Tax 1 reads 12.
        Pos.waitFor(() -> "12".equals(PosHelper.getSettings().get("Tax 1")));

        // An order with the ref 9-1 is placed on the backend before the RECEIPT update message
        // arrives.
        Bg.order(co, "9-1", "");
        Bg.push(co, "updatedEntity", "RECEIPT");
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the receipt cache runs 10 s after
        Pos.waitFor(() -> ApplicationEx.getDatabase().getReceipt("9-1") != null);

        Bg.push(co, "command", "sendStatus");
        // A fresh company has no status records yet, so exactly one record means this command sent
        // it.
        Pos.waitFor(() -> BackendServer.records(co, "status").size() == 1);
        assertTrue(String.valueOf(BackendServer.records(co, "status").get(0).get("context")).contains("App Version"));

        Bg.push(co, "command", "uploadLog");
        Pos.waitFor(() -> BackendServer.records(co, "log").size() == 1);
        // More than 1000 bytes shows that the real log content was uploaded.
        assertTrue((int) BackendServer.records(co, "log").get(0).get("size") > 1000);

        Bg.push(co, "command", "reloadFirestoreData");
        // The log is read straight after the push, since Bg.push has already idled the looper.
        String log = Bg.log();
        for (String collection : new String[]{"items", "item_groups", "customers", "discounts"}) {
            assertTrue(collection, log.contains("Firestore collection fetched: " + collection + "\n"));
        }

        Bg.push(co, "command", "clearData");
        assertTrue(Bg.cleared());

        // restart ends the process (Runtime.exit) after starting the app anew: the test goes as far as that exit
        assertTrue(Bg.exits(() -> Bg.push(co, "command", "restart", "uploadLog", "true")));
        // The uploadLog flag of the restart survives as a preference, so the next start uploads
        // the log.
        assertTrue(Bg.prefs().getBoolean("UPLOAD_LOG_ON_START", false));
        Intent started = shadowOf(Bg.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is masked out of the flags, because other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void messageRules() throws Exception {
        String co = "pushrules";
        Pos.company(co, "RESTAURANT");
        Pos.login(co, "Owner");

        // A message on another company's topic is ignored.
        Bg.push("othercompany", "tableInfo", "5", "branch", "Main");
        // A message for another branch is ignored too; after both the set is still empty.
        Bg.push(co, "tableInfo", "6", "branch", "Downtown");
        assertEquals(Set.of(), ApplicationEx.getRecentTableNumbers());
        Bg.push(co, "tableInfo", "4", "branch", "Main");
        assertEquals(Set.of("4"), ApplicationEx.getRecentTableNumbers());
        // An empty table list empties the set.
        Bg.push(co, "tableInfo", "", "branch", "Main");
        assertEquals(Set.of(), ApplicationEx.getRecentTableNumbers());

        // a command for another user is not run here
        assertFalse(Bg.exits(() -> Bg.push(co, "command", "restart", "userId", "Kim")));

        // a notification without a title takes its type's name; one that doesn't parse is info
        Bg.push(co, "notificationType", "X", "message", "Printer offline", "type", "3");
        // Type 3 yields the title Error; "urgent" does not parse as a number and falls back to
        // Info.
        Bg.push(co, "notificationType", "X", "message", "Hello", "type", "urgent");
        assertEquals("Error", title(tray().get(0)));
        assertEquals("Info", title(tray().get(1)));

        // new orders of another branch are not announced
        Bg.push(co, "command", "showNewOrderNotification", "status", "Placed", "orderRefs", "9-1", "targetBranch", "Downtown");
        // An extra idle gives a late announcement time to post; the tray still holds only the two
        // earlier notifications.
        Pos.idle();
        assertEquals(2, tray().size());

        // clearData may wait for what is not yet uploaded: receipts, kitchen order prints, receipt prints
        String[] pending = {"PENDING_UPLOAD_RECEIPTS", "PENDING_UPLOAD_KOT_BOT_PRINTS", "PENDING_UPLOAD_RECEIPT_PRINTS"};
        // Each key is set alone and removed again, so each kind of pending upload is shown to
        // block clearing on its own.
        for (String key : pending) {
            // commit writes synchronously, so the entry is stored before the message is handled.
            Bg.prefs().edit().putString(key, "[{\"clientRef\":\"1-1\",\"status\":\"COMPLETED\",\"steward\":\"Owner\",\"items\":[]}]").commit();
            Bg.push(co, "command", "clearData", "ignoreIfUnSyncDataPresent", "true");
            assertFalse(key, Bg.cleared());
            Bg.prefs().edit().remove(key).commit();
        }
        // With no pending uploads left, the same command clears the data.
        Bg.push(co, "command", "clearData", "ignoreIfUnSyncDataPresent", "true");
        assertTrue(Bg.cleared());
    }
}
