/*
 * Exercises the app's background work against the in-process backend: a storage check driven by
 * the main looper's clock, a listener on the Realtime Database data-cleaned-at value, the device
 * check that adopts counters the backend holds, and the ping loop that runs while the backend is
 * unreachable. Each test creates its own company and signs in through Pos. It then advances
 * Robolectric time or stops BackendServer, and reads the outcome from stored status records,
 * dialogs, views or BackendApi. Tests that stop the server start it again in finally, so later
 * tests find it running.
 */
package com.alrirel.pos.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import com.alrirel.pos.AppTest;
import com.alrirel.pos.Pos;
import com.alrirel.pos.core.ApplicationEx;
import com.flexi.pos.steward.R;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import app.callback.BackendApi;
import app.util.PosHelper;
import backend.BackendServer;

/** Work the app does in the background: the status timer, the backend ping, the device check, the data-cleaned listener. */
public class BackgroundTest extends AppTest {
    /**
     * Gives the error field of the company's newest status record, or an empty string before any
     * record exists, so waitFor conditions can call contains from the start.
     */
    private static String lastStatus(String co) {
        List<Map<String, Object>> all = BackendServer.records(co, "status");
        // String.valueOf turns a record without an error field into the text "null" instead of
        // throwing.
        return all.isEmpty() ? "" : String.valueOf(all.get(all.size() - 1).get("error"));
    }

    @Test
    public void statusTimerReportsLowStorageAndClearsWhenFull() {
        String co = "bgtimer";
        Pos.company(co, "RESTAURANT");
        Pos.login(co, "Owner");
        // With Robolectric's 4096-byte blocks, 38400 available blocks are 38400 × 4096 =
        // 157,286,400 bytes, which is 150 × 1024 × 1024, the figure the status report must show.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 38400, 38400); // 150 MB free
        // No check runs before a minute of main-looper time has passed, so the looper is advanced
        // by exactly that much.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // the first check after a minute
        // The status upload finishes asynchronously, so the test polls the newest record instead
        // of reading it once.
        Pos.waitFor(() -> lastStatus(co).contains("Storage space is running out. Occupied: "));
        assertTrue(lastStatus(co).contains(" MB, remaining: 150 MB."));
        // The dialog's first text line is its title.
        assertEquals("Storage space running out", Pos.texts(Bg.dialog().getWindow().getDecorView()).split("\n")[0]);
        // The warning is dismissed so the next stage starts with no dialog open.
        Pos.press(DialogInterface.BUTTON_POSITIVE);

        // Far less free space: on the next five-minute check the app clears its data instead of
        // only warning.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 2000, 2000); // 8 MB free
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES); // then every five minutes
        assertTrue(Bg.cleared());
    }

    @Test
    public void backOfficeDataCleanPromptsClearing() {
        String co = "bgcleaned";
        Pos.company(co, "RESTAURANT");
        Pos.login(co, "Owner");
        // a clean older than what the device knows passes quietly
        FirebaseDatabase.getInstance().getReference("clients/" + co + "/data-cleaned-at").setValue(System.currentTimeMillis() - 1000);
        // Lets the database listener deliver the value before the test checks for dialogs.
        Pos.idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // A timestamp a minute ahead of now is newer than anything the device has seen, so this
        // value must prompt.
        FirebaseDatabase.getInstance().getReference("clients/" + co + "/data-cleaned-at").setValue(System.currentTimeMillis() + 60000);
        Pos.idle();
        assertTrue(Pos.texts(Bg.dialog().getWindow().getDecorView()).startsWith("Data Cleanup\nData was cleaned from the back office."));
        // Showing the prompt does not clear anything; only the positive button does.
        assertFalse(Bg.cleared());
        Pos.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Bg.cleared());
    }

    @Test
    public void deviceCheckTakesTheServersCounters() {
        String co = "bgdevice";
        Pos.company(co, "RESTAURANT");
        Activity login = Pos.start();
        // the terminal's document also holds the counters the backend saw from it (e.g. before a reinstall)
        BiConsumer<String, Map<String, Object>> sink = BackendServer.deviceSink;
        // Wraps the backend's device sink so each device document gains both counters before the
        // saved sink stores it as usual.
        BackendServer.deviceSink = (path, fields) -> {
            fields.put("orderSequenceNumber", 45L);
            fields.put("returnSequenceNumber", 7L);
            sink.accept(path, fields);
        };
        // The sink has to be in place before sign-in, because sign-in starts the device check;
        // that is why the login screen was only reached and not passed earlier.
        Bg.login(login, co);
        Pos.waitFor(() -> lastStatus(co).contains("Order sequence or return sequence mismatch detected. fetched return sequence: 7"));
        // The backend's 45 and 7 come through unchanged as the numbers of the next refs.
        assertEquals("1-45", PosHelper.peekOrderSequenceNumber()); // the next order and return refs
        assertEquals("1-7", PosHelper.peekReturnSequence());
    }

    @Test
    public void unreachableBackendIsPingedUntilItAnswers() {
        String co = "bgping";
        Pos.company(co, "RESTAURANT");
        Activity main = Pos.login(co, "Owner");
        // With the server still running, the no-connectivity banner stays hidden.
        assertFalse(Bg.shown(main, R.id.noConnectivityLayout));
        BackendServer.stop();
        try {
            // The sendStatus command makes a backend request; its failure marks the server
            // unreachable and starts the ping loop.
            Bg.push(co, "command", "sendStatus"); // a request that finds no server
            Pos.waitFor(() -> Bg.shown(main, R.id.noConnectivityLayout));
            assertTrue(Pos.texts(main).contains("Unable to connect to server"));
            // The first failed ping waits 10000 ms, twice the 5000 ms wait that is restored after
            // a success.
            Bg.waitForPingDelay(10000);
            Activity settings = Pos.nav(main, R.string.navdrawer_item_settings);
            Pos.click(settings, R.id.diagnosticsButton);
            String diagnostics = Pos.texts(Pos.follow());
            // Diagnostics reports the ping loop's current wait.
            assertTrue(diagnostics, diagnostics.contains("Failed, retrying in 10000ms."));
            // Finishing the diagnostics and settings screens returns to the main screen.
            Pos.top().finish();
            Pos.follow().finish();
            Pos.follow();
        } finally {
            BackendServer.start();
        }
        // The check button pings at once; the answer hides the banner and resets the wait to 5000
        // ms.
        Pos.click(main, R.id.checkConnectivityButton);
        Pos.waitFor(() -> !Bg.shown(main, R.id.noConnectivityLayout));
        assertEquals(5000, BackendApi.getInstance().getPingDelay());
    }

    @Test
    public void reconnectRules() {
        String co = "bgrules";
        Pos.company(co, "RESTAURANT");
        Pos.login(co, "Owner");
        BackendServer.stop();
        try {
            Bg.push(co, "command", "sendStatus");
            Pos.waitFor(ApplicationEx::isServerUnreachable);
            // while the server is unreachable a request fails at once, without a connection
            String[] error = new String[1];
            // The callback runs before getCompany returns, which is why the one-slot array can be
            // read on the next line.
            BackendApi.getInstance().getCompany((company, e) -> error[0] = (String) e);
            assertEquals("No network connection", error[0]);
            // failed pings wait twice as long each time, up to five minutes
            for (long expected : new long[]{10000, 20000, 40000, 80000, 160000, 300000, 300000}) {
                Bg.waitForPingDelay(expected);
            }
            // offline mode sends no pings
            ApplicationEx.setOfflineMode(true);
            // Ten minutes of main-looper time pass in offline mode; the unreachable flag stays
            // set.
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
            assertTrue(ApplicationEx.isServerUnreachable());
        } finally {
            BackendServer.start();
        }
        // going online pings at once; the answer resets the wait
        ApplicationEx.setOfflineMode(false);
        // Server started and offline mode off: the app pings immediately, and the answer clears
        // the unreachable flag.
        Pos.waitFor(() -> !ApplicationEx.isServerUnreachable());
        assertEquals(5000, BackendApi.getInstance().getPingDelay());
    }
}
