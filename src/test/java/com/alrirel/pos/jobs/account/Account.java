package com.alrirel.pos.jobs.account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alrirel.pos.Pos;
import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The account tests' part: employees as the back office adds them, the drawer, dialogs and what the app stored. */
final class Account {
    private Account() {
    }

    /** An employee of the company's Main branch with the given privileges and the password Pos.PASSWORD. */
    static void employee(String co, String name, String... privileges) throws Exception {
        BackendServer.addEntry(co, "users", new JSONObject().put("username", name).put("branch", "Main")
                .put("password", Pos.PASSWORD).put("privileges", new JSONArray(privileges)));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the nav drawer and returns the titles of the items it shows. */
    static List<String> drawer(Activity main) {
        // as a swipe would (the toggle's animated slide runs only when a frame is drawn)
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Pos.idle();
        List<String> titles = new ArrayList<>();
        ViewGroup list = main.findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps the view with the content description (the onboarding's skip, next and done). */
    static void tap(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Pos.idle();
    }
}
