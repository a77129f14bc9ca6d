/*
 * Shows notifications from the start of the current day as a list of cards that cannot be
 * dismissed. fetchNotifications clears the list, shows a progress dialog and queries the client's
 * notifications collection in Firestore. handleNotifications or handleFetchError then dismisses
 * the dialog and either adds one card per document or shows a toast. progressDialog is the only
 * shared state, and dismissProgressDialog nulls it so the success, failure and destroy paths can
 * each call it without a second dismiss.
 */
package com.alrirel.pos.ui;

import app.cards.NotificationCard;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.data.NotificationData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationsActivity extends AppCompatActivity {

    private static final Logger logger =
        LoggerFactory.getLogger(NotificationsActivity.class);

    protected CardsView cardsView;
    private ProgressDialog progressDialog;

    private void dismissProgressDialog() {

        if (progressDialog != null) {

            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    private void handleNotifications(QuerySnapshot querySnapshot) {

        dismissProgressDialog();

        // A document that cannot be turned into NotificationData or a card is logged and skipped,
        // so one bad record does not hide the rest.
        for (QueryDocumentSnapshot document : querySnapshot) {

            try {

                NotificationCard notificationCard = new NotificationCard(
                    document.toObject(NotificationData.class));
                cardsView.addCard(notificationCard, false);
            }
            catch (Exception e) {

                logger.warn("Failed to parse notification from query doc snapshot. " +
                        e.getLocalizedMessage(),
                    e);
            }
        }

        // Reports the read count only for non-empty results from the server. Cached or empty
        // results are not counted.
        if (!querySnapshot.getMetadata().isFromCache() && !querySnapshot.isEmpty()) {

            BackendApi.getInstance()
                .logFirestoreFetch("notifications", querySnapshot.size());
        }
    }

    private void handleFetchError(Exception e) {

        dismissProgressDialog();

        Toast.makeText(
                this,
                R.string.failed_to_fetch_notifications,
                Toast.LENGTH_SHORT)
            .show();

        logger.warn("Failed to fetch notifications. " +
                e.getLocalizedMessage(),
            e);
    }

    private void fetchNotifications() {

        // Clears old cards first so a repeated fetch does not duplicate entries.
        cardsView.clearCards();

        progressDialog = PosHelper.showProgressDialog(
            this,
            getString(R.string.loading),
            getString(R.string.please_wait),
            true);

        // Keeps documents whose timestamp is after the current day start, newest first, capped at
        // 1000.
        PosHelper.getClientCollection("notifications")
            .whereGreaterThan(
                "timestamp",
                PosHelper.getCurrentDayStart(true))
            .orderBy(
                "timestamp",
                Query.Direction.DESCENDING)
            .limit(1000)
            .get()
            .addOnSuccessListener(
                querySnapshot -> handleNotifications(querySnapshot))
            .addOnFailureListener(
                e -> handleFetchError(e));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PosHelper.logOnCreate(this);

        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {

            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cardsView = findViewById(R.id.cardsView);
        // Cards cannot be swiped away, and an empty result shows the no-notifications label.
        cardsView.setEmptyLabel(getString(R.string.no_notifications));
        cardsView.setInstructionLabel("");
        cardsView.setSwipeDismissEnabled(false);

        fetchNotifications();
    }

    @Override
    protected void onDestroy() {

        // Dismisses the dialog before the window goes, in case the query has not answered yet.
        dismissProgressDialog();
        super.onDestroy();

        PosHelper.logOnDestroy(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
