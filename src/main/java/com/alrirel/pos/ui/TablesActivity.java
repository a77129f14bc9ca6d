/*
 * Shows the restaurant's tables as a grid of cards and opens the ongoing receipts for a table when
 * its card is tapped. The list comes from the backend while a blocking progress dialog is shown,
 * or from the instance state after recreation, so a fetch only runs when no list was saved. The
 * tables field is shared by the fetch callback, onCreate and onSaveInstanceState, and a null value
 * means nothing has been loaded yet.
 */
package com.alrirel.pos.ui;

import app.cards.TableCard;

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
import com.alrirel.cards.AbstractCard;
import com.alrirel.cards.GridCardsView;
import com.alrirel.pos.data.Table;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TablesActivity
	extends AppCompatActivity
	implements GridCardsView.CardsViewActionListener
{
	private static final Logger logger = LoggerFactory.getLogger(TablesActivity.class);

	private GridCardsView cardsView;
	private ProgressDialog progressDialog;
	/**
	 * Holds the last successfully fetched or restored tables, or null while a fetch is pending or
	 * after it failed.
	 */
	private List tables;

	/**
	 * Nulls the field after dismissing, so a second call, such as from onDestroy after a fetch
	 * already finished, does nothing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			PosHelper.dismissDialogSafely(progressDialog);
			progressDialog = null;
		}
	}

	private void onTablesFetched(List fetchedTables, String error) {
		dismissProgressDialog();
		// On failure the empty grid shows the fetch-failed text; on success it shows the setup
		// hint, which is what a zero-table list displays.
		cardsView.setEmptyLabel(getString(error != null
			? R.string.failed_to_fetch_table_info
			: R.string.setup_table_count));
		if (error == null) {
			// Cleared first so a refetch replaces the old cards instead of appending to them.
			cardsView.clearCards();
			tables = fetchedTables;
			for (Table table : (List<Table>) fetchedTables)
				cardsView.addCard(createCard(table));
		}
		else {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Protected factory so a subclass can supply its own card for each table.
	 */
	protected TableCard createCard(Table table) {
		return new TableCard(table);
	}


	// --- PROTECTED ---------------------------------------------------------------------

	protected void fetchTables() {
		// Cleared so that, if the activity is saved before the callback arrives,
		// onSaveInstanceState stores nothing and the recreated activity fetches again.
		tables = null;
		progressDialog = PosHelper.showProgressDialog(this, getString(R.string.fetching_table_info), getString(R.string.please_wait), true);
		BackendApi.getInstance().fetchTables((result, error) -> onTablesFetched((List) result, (String) error));
	}


	// --- CARDS VIEW ACTION LISTENER ----------------------------------------------------

	@Override
	public void onCardClicked(AbstractCard abstractCard) {
		// Only TableCard instances are added to the grid, so the cast holds; the card's table
		// number is passed on to the receipts screen.
		startActivity(OngoingReceiptsActivity.createIntent(this, false, Integer.valueOf(((TableCard)abstractCard).getTable().tableNumber)));
	}

	@Override
	public void onCardLongClicked(AbstractCard abstractCard) {
	}


	// --- ACTIVITY ----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PosHelper.logOnCreate(this);
		setContentView(R.layout.activity_tables);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		cardsView = findViewById(R.id.tableCardsView);
		cardsView.setEmptyLabel(getString(R.string.no_tables));
		cardsView.setInstructionLabel(getString(R.string.setup_table_count));
		cardsView.setGridColumnWidth((int)getResources().getDimension(R.dimen.table_card_width));
		cardsView.setActionListener(this);

		// The key matches the one written in onSaveInstanceState.
		if (savedInstanceState != null)
			tables = (ArrayList)savedInstanceState.getSerializable("TABLES");
		// Null on a first launch, or when the activity was saved while a fetch was pending or
		// after a failed fetch.
		if (tables == null) {
			fetchTables();
		}
		else {
			for (Table table : (List<Table>) tables)
				cardsView.addCard(createCard(table));
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes away so the dialog is not left attached to a destroyed
		// activity.
		dismissProgressDialog();
		super.onDestroy();
		PosHelper.logOnDestroy(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copied into an ArrayList because the bundle needs a Serializable and onCreate casts the
		// restored value to ArrayList.
		if (tables != null)
			outState.putSerializable("TABLES", new ArrayList<Table>(tables));
	}
}
