package com.alrirel.pos.jobs.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.alrirel.pos.Pos;
import com.alrirel.pos.services.FirebaseMessagingServiceEx;
import com.flexi.pos.steward.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import app.callback.BackendApi;
import backend.BackendServer;

/** The background tests' part: push messages as the messaging host delivers them, back office data, taps, a printer. */
final class Bg {
    private Bg() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void setting(String co, String name, Object value) throws Exception {
        BackendServer.addEntry(co, "settings", new JSONObject().put("name", name).put("value", String.valueOf(value)));
    }

    /**
     * Delivers a data message from a topic as the messaging host does: a MESSAGING_EVENT intent to the service the
     * manifest registers for it, started; the service hands it on off the main thread.
     */
    static void push(String topic, String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        ResolveInfo service = app().getPackageManager().resolveService(intent, 0);
        intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        intent.putExtra("from", "/topics/" + topic);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(FirebaseMessagingServiceEx.class, intent).create().startCommand(0, 1);
        Pos.idle();
    }

    /** An order another terminal or an aggregator put on the backend: ongoing, Tea x1, with more fields as form pairs. */
    static void order(String co, String ref, String more) throws Exception {
        Pos.backOffice(co, "receipt/add", "clientRef=" + ref + "&status=PREPARING&steward=Owner&branch=Main&createdTimestamp="
                + System.currentTimeMillis() + "&items=" + URLEncoder.encode("[{\"itemName\":\"Tea\",\"itemDisplayName\":\"Tea\","
                + "\"itemPrice\":40,\"quantity\":1,\"collectLocation\":\"KITCHEN\"}]", StandardCharsets.UTF_8) + more);
    }

    /** Whether the app had Android clear its data. */
    static boolean cleared() {
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared();
    }

    /** The app's log file, as logging writes it. */
    static String log() throws Exception {
        return new String(Files.readAllBytes(new File(app().getExternalFilesDir(null), "app.log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs what may end the process (PosHelper.restartApp calls Runtime.exit): the exit is stopped there, so the
     * test JVM lives on. Returns whether the app tried to exit.
     */
    static boolean exits(Runnable run) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            run.run();
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Logs in as the Owner on the login screen Pos.start() reached, as Pos.login does, and lands on the sale screen. */
    static Activity login(Activity login, String co) {
        Pos.click(login, R.id.loginSwitchButton);
        Pos.type(login, R.id.companyText, co);
        Pos.type(login, R.id.passwordText, Pos.PASSWORD);
        Pos.click(login, R.id.loginButton);
        Pos.waitFor(login::isFinishing);
        return Pos.follow();
    }

    /** Lets time pass (each step as long as the current wait) until the backend ping waits as long as expected. */
    static void waitForPingDelay(long expected) {
        Pos.waitFor(() -> {
            ShadowLooper.idleMainLooper(BackendApi.getInstance().getPingDelay(), TimeUnit.MILLISECONDS);
            return BackendApi.getInstance().getPingDelay() == expected;
        });
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
