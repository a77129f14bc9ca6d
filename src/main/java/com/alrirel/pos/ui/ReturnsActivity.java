package com.alrirel.pos.ui;

import app.cards.ReturnCard;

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
import com.alrirel.cards.CardsView;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Return;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the branch's goods returns of the current business day, newest first. A return can be
 * opened for reprinting or voided with a reason. Needs "Manage Goods Returns".
 */
public class ReturnsActivity extends AppCompatActivity implements CardsView.CardsViewActionListener {

    private static final Logger log = LoggerFactory.getLogger(ReturnsActivity.class);

    private static final int REQUEST_ELEVATION = 1;

    private CardsView cardsView;
    private ProgressDialog progressDialog;
    private boolean permissionElevated = false;

    private void loadReturns() {
        dismissProgressDialog();
        progressDialog = PosHelper.showProgressDialog(this, getString(R.string.loading), getString(R.string.please_wait), true);
        BackendApi.getInstance().getReturns(PosHelper.getCurrentDayStart(false))
                .then(this::onReturnsLoaded)
                .fail(this::onRequestFailed);
    }

    private Object onReturnsLoaded(Object result) {
        dismissProgressDialog();
        if (PosHelper.isActivityGone(this)) return null;
        List<Return> returns = new ArrayList<>((List<Return>) result);
        Collections.sort(returns, (a, b) -> Long.compare(b.clientCreatedTime, a.clientCreatedTime));
        cardsView.clearCards();
        for (Return ret : returns) {
            cardsView.addCard(new ReturnCard(ret), false);
        }
        return null;
    }

    private void onRequestFailed(Object error) {
        dismissProgressDialog();
        if (PosHelper.isActivityGone(this)) return;
        log.warn("Returns request failed. {}", error);
        Toast.makeText(this, error instanceof String ? (String) error : getString(R.string.error_occurred_try_again), Toast.LENGTH_SHORT).show();
    }

    private void showVoidDialog(final Return ret) {
        final EditText reasonText = new EditText(this);
        reasonText.setHint(R.string.enter_reason);
        PosHelper.showReasonDialog(this, R.string.returns_void, reasonText, reasonText, text -> {
            String reason = (String) text;
            dismissProgressDialog();
            progressDialog = PosHelper.showProgressDialog(this, getString(R.string.action_in_progress), getString(R.string.please_wait), true);
            BackendApi.getInstance().voidReturn(ret.clientRef, reason)
                    .then(o -> {
                        if (PosHelper.isActivityGone(this)) return null;
                        loadReturns();
                        return null;
                    })
                    .fail(this::onRequestFailed);
        });
    }

    private void onPermissionResult(Boolean allowed) {
        if (!allowed) {
            startActivityForResult(PermissionElevationActivity.createIntent(this,
                    "Manage Goods Returns", "Manage goods returns", null), REQUEST_ELEVATION);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            PosHelper.dismissDialogSafely(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    public void onCardClicked(AbstractCard card) {
        final Return ret = ((ReturnCard) card).getReturnData();
        if (ret.isVoid()) {
            startActivity(ReturnCompleteActivity.createIntent(this, ret));
            return;
        }
        PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                .setTitle("#" + ret.clientRef)
                .setItems(new String[]{getString(R.string.returns_open), getString(R.string.returns_void)}, (d, which) -> {
                    if (which == 0) {
                        startActivity(ReturnCompleteActivity.createIntent(this, ret));
                    } else {
                        showVoidDialog(ret);
                    }
                }));
    }

    @Override
    public void onCardLongClicked(AbstractCard card) {

    }

    @Override
    public void onCardDismissed(AbstractCard card) {

    }

    @Override
    public void onCardDismissUndone(AbstractCard card) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PosHelper.isActivityGone(this) && requestCode == REQUEST_ELEVATION) {
            // Without the privilege the screen closes.
            if (resultCode == RESULT_OK) {
                permissionElevated = true;
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        setContentView(R.layout.activity_returns);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cardsView = findViewById(R.id.returnCardsView);
        cardsView.setEmptyLabel(getString(R.string.returns_empty));
        cardsView.setInstructionLabel("");
        cardsView.setSwipeDismissEnabled(false);
        cardsView.setActionListener(this);

        loadReturns();

        if (savedInstanceState != null) {
            permissionElevated = savedInstanceState.getBoolean("PERMISSION_ELEVATED");
        }
        if (!permissionElevated) {
            ApplicationEx.checkPrivilege("Manage Goods Returns", result -> onPermissionResult((Boolean) result));
        }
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PERMISSION_ELEVATED", permissionElevated);
    }
}
