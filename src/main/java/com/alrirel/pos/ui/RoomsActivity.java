package com.alrirel.pos.ui;

import app.cards.RoomCard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.callback.BackendApi;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.GridCardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Branch;
import com.alrirel.pos.data.Room;
import com.alrirel.pos.data.RoomReceipt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grid of rooms with their running bills. A room's bill can be closed, a closed room reopened, and
 * its receipts printed.
 */
public class RoomsActivity extends AppCompatActivity implements GridCardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(RoomsActivity.class);

    private static final int REQ_CLOSE_BILL = 1;

    private GridCardsView cardsView;
    private ProgressDialog progressDialog;

    private void fetchRooms() {
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        BackendApi.getInstance().getRoomInfo((json, error) -> onRoomsFetched((JSONObject) json, (String) error));
    }

    private void onRoomsFetched(JSONObject json, String error) {
        dismissProgressDialog();
        if (PosHelper.isActivityGone(this)) return;
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        List<Room> rooms = new ArrayList<>();
        try {
            JSONArray array = json.getJSONArray(Room.J_ROOMS);
            for (int i = 0; i < array.length(); i++) {
                rooms.add(Room.fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            log.warn("Failed to parse rooms. " + e.getLocalizedMessage(), e);
            Toast.makeText(this, R.string.unrecognized_response_from_server, Toast.LENGTH_SHORT).show();
            return;
        }
        cardsView.clearCards();
        for (Room room : rooms) {
            cardsView.addCard(new RoomCard(room));
        }
    }

    private void showReopenDialog(final Room room) {
        final EditText reasonText = new EditText(this);
        reasonText.setHint(R.string.enter_reason);
        PosHelper.showReasonDialog(this, R.string.rooms_reopen, reasonText, reasonText, text -> {
            String reason = (String) text;
            Branch branch = ApplicationEx.getBranch();
            progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
            BackendApi.getInstance().reopenRoom(room.roomNumber, branch == null ? null : branch.name, room.previousBooking, reason)
                    .then(o -> {
                        fetchRooms();
                        return null;
                    })
                    .fail(this::onReopenFailed);
        });
    }

    private void onReopenFailed(Object error) {
        dismissProgressDialog();
        if (PosHelper.isActivityGone(this)) return;
        Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        final Room room = ((RoomCard) card).getRoom();
        final boolean open = room.receipts != null && room.receipts.length > 0;
        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        if (open) {
            labels.add(getString(R.string.rooms_close_bill));
            actions.add(() -> startActivityForResult(CloseRoomBillActivity.createIntent(this, room), REQ_CLOSE_BILL));
        } else if (room.previousBooking > 0) {
            labels.add(getString(R.string.rooms_reopen));
            actions.add(() -> showReopenDialog(room));
        }
        labels.add(getString(R.string.menu_print));
        actions.add(() -> room.printReceipts(this, false, PosHelper.isReceiptTrueCopy()));
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle(getString(R.string.room) + " " + room.roomNumber)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run()));
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PosHelper.isActivityGone(this) && requestCode == REQ_CLOSE_BILL && resultCode == RESULT_OK) {
            RoomReceipt roomReceipt = data.getParcelableExtra("ROOM_RECEIPT");
            if (roomReceipt != null) {
                roomReceipt.printCustomerReceipt(this, PosHelper.isReceiptTrueCopy());
            }
            fetchRooms();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_rooms);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cardsView = findViewById(R.id.roomCardsView);
        cardsView.setEmptyLabel(getString(R.string.rooms_empty));
        cardsView.setInstructionLabel("");
        cardsView.setGridColumnWidth((int) getResources().getDimension(R.dimen.table_card_width));
        cardsView.setActionListener(this);

        fetchRooms();
    }

    @Override
    protected void onDestroy() {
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
