/*
 * Shows a receipt passed through the RECEIPT extra as read-only cards, one per item followed by a
 * summary card, so the user can check it by eye. OK returns the same receipt as a RESULT_OK result
 * under the same RECEIPT key, while Cancel finishes without setting a result, so the caller sees
 * the default cancelled result. Callers build the launch intent with createIntent.
 */
package com.alrirel.pos.ui;

import app.cards.ReceiptItemCard;
import app.cards.ReceiptSummaryCard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.cards.CardsView;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyReceiptActivity extends AppCompatActivity {
	private static final Logger logger = LoggerFactory.getLogger(VerifyReceiptActivity.class);

	// Input
	private Receipt receipt;

	// Components
	private CardsView cardsView;

	public static Intent createIntent(Context context, Receipt receipt) {
		Intent intent = new Intent(context, VerifyReceiptActivity.class);
		intent.putExtra("RECEIPT", receipt);
		return intent;
	}

	private void onCancelClicked(View view) {
		finish();
	}

	/**
	 * clientRef is the receipt's clientRef captured in onCreate. It is only logged, to tie
	 * this verification to the receipt.
	 */
	private void onOkClicked(String clientRef, View view) {
		logger.info("Receipt manually verified (since it was unable to fetch latest picture from the server). {}", clientRef);
		Intent intent = new Intent();
		intent.putExtra("RECEIPT", receipt);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Swipe is turned off on each item card so the list cannot be changed here; the summary card
	 * goes last, below every item.
	 */
	private void loadItemCards() {
		cardsView.clearCards();
		for (ReceiptItem item : receipt.items) {
			ReceiptItemCard itemCard = new ReceiptItemCard(item, null, false);
			itemCard.setSwipeEnabled(false);
			cardsView.addCard(itemCard, false);
		}
		cardsView.addCard(new ReceiptSummaryCard(receipt), false);
	}


	// --- ACTIVITY ----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.info("VerifyReceiptActivity:onCreate");
		super.onCreate(savedInstanceState);
		PosHelper.logOnCreate(this);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_verify_receipt);
		// Stretches the title-less window to fill the whole screen.
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Fetch parameters
		receipt = getIntent().getParcelableExtra("RECEIPT");
		logger.info("VerifyReceiptActivity opened for {}", receipt == null ? null : receipt.clientRef);

		cardsView = findViewById(R.id.itemCardsView);
		Button cancelButton = findViewById(R.id.cancelButton);
		Button okButton = findViewById(R.id.okButton);

		// Set button listeners
		final String clientRef = receipt == null ? null : receipt.clientRef;
		cancelButton.setOnClickListener(view -> onCancelClicked(view));
		okButton.setOnClickListener(view -> onOkClicked(clientRef, view));

		// Load cards
		loadItemCards();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PosHelper.logOnDestroy(this);
	}
}
