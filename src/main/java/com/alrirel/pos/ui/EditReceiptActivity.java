/*
 * Hosts a ReceiptFragment on its own screen and hands the edited receipt back to the caller as a
 * result. The receipt arrives under the RECEIPT extra and is loaded into a
 * DefaultReceiptContainer, which backs every container method the fragment calls. It leaves as a
 * PREPARING receipt under the same key. Saving, charging, clearing and going back all close the
 * screen the same way, with RESULT_OK. The container's state is saved with the instance state, so
 * edits survive recreation.
 */
package com.alrirel.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.data.Receipt;

import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditReceiptActivity extends AppCompatActivity implements ReceiptFragment.ReceiptFragmentContainer {
    private static final Logger logger = LoggerFactory.getLogger(EditReceiptActivity.class);

    /**
     * Built in the constructor, so it already exists when onCreate loads the intent's receipt into
     * it ahead of super.onCreate.
     */
    private ReceiptFragment.DefaultReceiptContainer receiptData;

    public EditReceiptActivity(){
        this.receiptData = new ReceiptFragment.DefaultReceiptContainer();
    }

    /**
     * Always builds with PREPARING status and always sets RESULT_OK, so the result code alone
     * cannot tell a back press from a save.
     */
    private void finishWithReceipt() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RECEIPT", this.receiptData.buildReceipt(Receipt.Status.PREPARING));
        setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    /**
     * Goes through onBackPressed, so the fragment's own back button also returns the receipt.
     */
    private void onBackClicked(View v) {
        this.onBackPressed();
    }

    /**
     * The container methods from here on only delegate to receiptData, so the fragment reads and
     * writes the same data that finishWithReceipt returns.
     */
    @Override
    public long getTableNumber() {
        return this.receiptData.getTableNumber();
    }

    @Override
    public void onReceiptSaved() {
        this.finishWithReceipt();
    }

    @Override
    public String getDeliveryType() {
        return this.receiptData.getDeliveryType();
    }

    @Override
    public Receipt buildReceipt(Receipt.Status status) {
        return this.receiptData.buildReceipt(status);
    }

    @Override
    public void onCharge() {
        this.finishWithReceipt();
    }

    @Override
    public void setDeliveryType(String type) {
        this.receiptData.setDeliveryType(type);
    }

    @Override
    public List getReceiptPrints() {
        return this.receiptData.getReceiptPrints();
    }

    @Override
    public String getClientRef() {
        return this.receiptData.getClientRef();
    }

    @Override
    public LinkedHashMap getReceiptItems() {
        return this.receiptData.getReceiptItems();
    }

    @Override
    public void rekeyItem(String name) {
        this.receiptData.rekeyItem(name);
    }

    /**
     * Clearing closes the screen with the current receipt data, the same way saving and charging
     * do.
     */
    @Override
    public void onClear() {
        this.finishWithReceipt();
    }

    @Override
    public void setPercentageDiscount(boolean isPercentage) {
        this.receiptData.setPercentageDiscount(isPercentage);
    }

    @Override
    public String getSteward() {
        return this.receiptData.getSteward();
    }

    @Override
    public double getServiceCharge() {
        return this.receiptData.getServiceCharge();
    }

    @Override
    public void setCustomerName(String name) {
        this.receiptData.setCustomerName(name);
    }

    @Override
    public void loadFrom(Receipt receipt, boolean newReceipt) {
        this.receiptData.loadFrom(receipt, newReceipt);
    }

    @Override
    public double getDiscount() {
        return this.receiptData.getDiscount();
    }

    @Override
    public void setClientRef(String id) {
        this.receiptData.setClientRef(id);
    }

    @Override
    public void reset() {
        this.receiptData.reset();
    }

    @Override
    public void setSteward(String steward) {
        this.receiptData.setSteward(steward);
    }

    @Override
    public void setTableNumber(long tableNumber) {
        this.receiptData.setTableNumber(tableNumber);
    }

    @Override
    public String getTags() {
        return this.receiptData.getTags();
    }

    @Override
    public boolean isPercentageDiscount() {
        return this.receiptData.isPercentageDiscount();
    }

    @Override
    public void setDiscount(double discount) {
        this.receiptData.setDiscount(discount);
    }

    @Override
    public String getCustomerName() {
        return this.receiptData.getCustomerName();
    }

    /**
     * Replaces the default back behaviour: instead of cancelling, back returns the receipt with
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        this.finishWithReceipt();
    }

    /**
     * The receipt is built from the caller's container with PREPARING status at the moment the
     * intent is created.
     */
    public static Intent createIntent(Context context, ReceiptFragment.ReceiptFragmentContainer container) {
        Intent intent = new Intent(context, EditReceiptActivity.class);
        intent.putExtra("RECEIPT", container.buildReceipt(Receipt.Status.PREPARING));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so the ReceiptFragment restored during it finds the data.
        // Saved state is applied after the intent data and takes precedence. The receipt is loaded
        // as it is, not as a new one.
        this.receiptData.loadFrom(this.getIntent().getParcelableExtra("RECEIPT"), false);
        if (savedInstanceState != null) {
            this.receiptData.restoreState(savedInstanceState);
        }

        super.onCreate(savedInstanceState);
        PosHelper.logOnCreate(this);
        this.setContentView(R.layout.activity_edit_receipt);
        // The cast and the calls after it need the layout to declare a ReceiptFragment under this
        // id; it is looked up after setContentView.
        ReceiptFragment receiptFragment = (ReceiptFragment)this.getSupportFragmentManager().findFragmentById(R.id.receiptFragment);
        receiptFragment.setBackButtonVisible(true);
        receiptFragment.setBackClickListener((v) -> {
            this.onBackClicked(v);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    /**
     * Container state is written next to the framework state; onCreate reads it back before
     * super.onCreate restores the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.receiptData.saveState(bundle);
    }

    @Override
    public void setServiceCharge(double serviceCharge) {
        this.receiptData.setServiceCharge(serviceCharge);
    }

    @Override
    public void setTags(String tags) {
        this.receiptData.setTags(tags);
    }

    @Override
    public long getRoomNumber() {
        return this.receiptData.getRoomNumber();
    }

    @Override
    public LinkedHashMap getVoidItems() {
        return this.receiptData.getVoidItems();
    }

    @Override
    public void setRoomNumber(long number) {
        this.receiptData.setRoomNumber(number);
    }
}
