/*
 * Binds an ongoing receipt to a card showing its total, table or room, reference, steward,
 * customer, tags, notes and status. Taps on the card's buttons and on its popup menu become calls
 * on an OngoingReceiptListener, except the kitchen print actions, which start print activities
 * directly. obtainView inflates the layout, and bindView fills it from the receipt and cardView
 * fields inherited from ReceiptCard. Receipts that share a splitParent get one marker color, which
 * resolveSplitColor keeps in default shared preferences for a day. UrbanPiper orders also get
 * status-driven accept, food ready, dispatch and cancel buttons and a colored status chip.
 */
package app.cards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.util.DebouncedClickListener;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.chip.Chip;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.ui.PrintKitchenCommandActivity;
import com.alrirel.pos.ui.PrintKitchenOrderActivity;

import receipt.pricing.AmountCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OngoingReceiptCard extends ReceiptCard {

    private final static Logger logger = LoggerFactory.getLogger(OngoingReceiptCard.class);

    /**
     * Palette of eight split marker colors, handed out in turn by resolveSplitColor; its length
     * bounds the stored position.
     */
    private final static String[] identifierColors = new String[] {
            "#ce93d8",
            "#81d4fa",
            "#b0bec5",
            "#ffab91",
            "#bcaaa4",
            "#ffee58",
            "#757575",
            "#f06292"
    };

    /**
     * May be null. Every tap path checks it before calling, and without it edit does nothing.
     */
    private OngoingReceiptListener listener;

    /**
     * Each callback receives this card, so the handler can reach the receipt through getReceipt.
     */
    public interface OngoingReceiptListener {
        void onChargeClicked(OngoingReceiptCard ongoingReceiptCard);
        void onVoidClicked(OngoingReceiptCard ongoingReceiptCard);
        void onEditRequested(OngoingReceiptCard ongoingReceiptCard);
        void onAcceptClicked(OngoingReceiptCard ongoingReceiptCard);
        void onFoodReadyClicked(OngoingReceiptCard ongoingReceiptCard);
        void onCancelClicked(OngoingReceiptCard ongoingReceiptCard);
        void onDispatchClicked(OngoingReceiptCard ongoingReceiptCard);
        void onSplitClicked(OngoingReceiptCard ongoingReceiptCard);
        void onCloneClicked(OngoingReceiptCard ongoingReceiptCard);
        void onPrintPreReceiptClicked(OngoingReceiptCard ongoingReceiptCard);
    }

    public OngoingReceiptCard(Receipt receipt, OngoingReceiptListener listener) {
        super(receipt);
        this.listener = listener;
    }

    /**
     * Inflates card_ongoing_receipt on every call and ignores currentView.
     */
    @Override
    protected View obtainView(ViewGroup parent, View currentView) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ongoing_receipt, parent, false);
    }

    /**
     * Returns the marker color for a split group. A group stored within the last 24 hours keeps
     * its color, and a new group takes the next palette entry. Any exception, for example a
     * non-numeric time field in the stored list, is logged and white is returned.
     */
    private int resolveSplitColor(Context context, String splitGroupIdentifier) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Entries are stored as "time|identifier|color", comma separated.
            String splitIdentifierColorsString = preferences.getString("SPLIT_IDENTIFIER_COLORS", "");
            // Guards against a null from getString so that split always runs on a string.
            if (splitIdentifierColorsString == null) {
                splitIdentifierColorsString = "";
            }
            // An empty stored string splits into a single empty item, which fails the three-part
            // check below and is skipped.
            String[] splitIdentifierColorTimeAndItems = splitIdentifierColorsString.split(Pattern.quote(","));
            Map<String, String> colorMap = new HashMap<>();
            List<String> entries = new ArrayList<>();

            // Only use colors used during last 24hrs.
            for (String colorTimeAndItem: splitIdentifierColorTimeAndItems) {
                // Items without exactly three parts are dropped. When an identifier appears twice,
                // the later item wins in colorMap, though both items stay in entries.
                String [] timeAndItem = colorTimeAndItem.split(Pattern.quote("|"));
                if (timeAndItem.length == 3) {
                    long colorTime = Long.parseLong(timeAndItem[0]);
                    // 86400000 ms is 24 hours. Older items go into neither entries nor colorMap,
                    // and leaving them out of entries is what removes them from storage.
                    if (colorTime > (System.currentTimeMillis() - 86400000L)) {
                        entries.add(colorTimeAndItem);
                        colorMap.put(timeAndItem[1], timeAndItem[2]);
                    }
                }
            }

            String colorString = colorMap.get(splitGroupIdentifier);
            if (colorString == null) {
                // The position wraps only when read. After the eighth color it is stored as 8, so
                // the next new group resets it to 0, takes "#ce93d8" and stores 1.
                int currentPosition = preferences.getInt("SPLIT_IDENTIFIER_COLOR_POSITION", 0);
                if (currentPosition >= identifierColors.length) {
                    currentPosition = 0;
                }
                colorString = identifierColors[currentPosition];
                currentPosition++;
                entries.add(System.currentTimeMillis() + "|" + splitGroupIdentifier+ "|" + colorString);
                preferences.edit().putInt("SPLIT_IDENTIFIER_COLOR_POSITION", currentPosition).apply();
            }
            // This is written even when the color was already found, so the stored list always
            // shrinks to the fresh entries. apply writes without blocking.
            preferences.edit().putString("SPLIT_IDENTIFIER_COLORS", TextUtils.join(",", entries)).apply();

            return Color.parseColor(colorString);
        } catch (Exception e) {
            logger.warn("OngoingReceiptCard - Exception occurred. {}", e.getLocalizedMessage(), e);
        }

        return Color.parseColor("#ffffff");
    }

    /**
     * Returns true for the five handled menu ids, which consumes the click, and false for any
     * other id.
     */
    private boolean handleMenuItem(View v, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionClone:
                logger.info("OngoingReceiptCard - clone button clicked. {}. has listener: {}", getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onCloneClicked(this);
                }
                return true;
            case R.id.actionSplit:
                logger.info("OngoingReceiptCard - split button clicked. {}. has listener: {}", getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onSplitClicked(this);
                }
                return true;
            case R.id.actionSendKitchenCommand:
                logger.info("OngoingReceiptCard - send kitchen command button clicked. {}", getReceipt().clientRef);
                sendKitchenCommand(v.getContext());
                return true;
            case R.id.actionPrintKotBot:
                logger.info("OngoingReceiptCard - kot/bot print button clicked. {}. has listener: {}", getReceipt().clientRef, listener != null);
                // For aggregator orders, collect locations are stamped onto the receipt before the
                // kitchen order is printed.
                if (!TextUtils.isEmpty(receipt.aggregator)) {
                    receipt.stampCollectLocations();
                }
                // The intent is built from whatever PosHelper.findMatchingReceipt returns for this
                // receipt. A null intent means nothing is started.
                Intent intent = PrintKitchenOrderActivity.createIntent(v.getContext(),
                        PosHelper.findMatchingReceipt(receipt), null, false);
                if (intent != null) {
                    v.getContext().startActivity(intent);
                }
                return true;
            case R.id.actionPrintPreReceipt:
                logger.info("OngoingReceiptCard - print pre receipt button clicked. {}. has listener: {}", getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onPrintPreReceiptClicked(this);
                }
                return true;
        }

        return false;
    }

    /**
     * Reached only from the confirmation dialog built in onEditClicked, which runs only when a
     * listener exists.
     */
    private void onEditConfirmed(final DialogInterface dialog, int which) {
        logger.info("OngoingReceiptCard - edit action confirmed. {}", getReceipt().clientRef);
        dialog.dismiss();
        listener.onEditRequested(OngoingReceiptCard.this);
    }

    /**
     * Edits at once when the receipt has no steward or the steward is the logged-in user.
     * Otherwise it asks first, with the steward's name formatted into the message, and answering
     * no only closes the dialog.
     */
    private void onEditClicked(View v) {
        if (listener != null) {
            logger.info("OngoingReceiptCard - edit button clicked. {}", getReceipt().clientRef);

            if (TextUtils.isEmpty(getReceipt().steward) || getReceipt().steward.equals(ApplicationEx.getUserName())) {
                listener.onEditRequested(OngoingReceiptCard.this);
            } else {
                logger.info("OngoingReceiptCard - Editing someone else's order. Getting confirmation. {}", getReceipt().clientRef);
                PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(cardView.getContext(), R.style.CustomAlertDialog)
                        .setTitle(R.string.confirm_edit)
                        .setMessage(String.format(cardView.getContext().getString(R.string.confirm_edit_others_receipt), getReceipt().steward))
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> onEditConfirmed(dialog, which))
                        .setNegativeButton(android.R.string.no, null));
            }
        }
    }

    /**
     * Builds a print intent for this receipt carrying the fire_command text, and starts it only
     * when createIntent returns one.
     */
    private void sendKitchenCommand(Context context) {
        Intent intent = PrintKitchenCommandActivity.createIntent(context, receipt,
                null, context.getString(R.string.fire_command), false);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The click handler is attached only when showPopupSafely returns true. In restaurant mode the
     * menu stays as inflated. In other modes both kitchen items are hidden when KOT/BOT is off,
     * and otherwise they are retitled.
     */
    private void showExtraActionsMenu(final View v) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.getMenuInflater().inflate(R.menu.ongoing_order_extra_actions_menu, popup.getMenu());
        if (PosHelper.showPopupSafely(popup)) {
            if (!ApplicationEx.isRestaurant()) {
                MenuItem sendKitchenCommmandMenuItem = popup.getMenu().findItem(R.id.actionSendKitchenCommand);
                MenuItem printKotBotMenuItem = popup.getMenu().findItem(R.id.actionPrintKotBot);

                if (!PosHelper.isKotBotEnabled()) {
                    if (sendKitchenCommmandMenuItem != null)
                        sendKitchenCommmandMenuItem.setVisible(false);
                    if (printKotBotMenuItem != null)
                        printKotBotMenuItem.setVisible(false);
                } else {
                    sendKitchenCommmandMenuItem.setTitle(R.string.send_kitchen_command_non_restaurant);
                    printKotBotMenuItem.setTitle(R.string.print_job_ticket);
                }
            }

            popup.setOnMenuItemClickListener(item -> handleMenuItem(v, item));
        }
    }

    /**
     * Every text and visibility is set from the receipt on each bind, and fresh click listeners
     * are attached.
     */
    @Override
    protected void bindView() {
        TextView totalAmountText = cardView.findViewById(R.id.totalAmountText);
        TextView tableNumberText = (TextView) cardView.findViewById(R.id.tableNumberText);
        TextView refNumberText = (TextView) cardView.findViewById(R.id.refNumberText);
        TextView timeText = (TextView) cardView.findViewById(R.id.timeText);
        TextView stewardText = (TextView) cardView.findViewById(R.id.stewardText);
        TextView customerText = (TextView) cardView.findViewById(R.id.customerText);
        TextView tagsText = cardView.findViewById(R.id.tagsText);
        TextView notesText = (TextView) cardView.findViewById(R.id.notesText);
        ImageView preparedImage = (ImageView) cardView.findViewById(R.id.preparedImage);
        ImageView unSyncImage = (ImageView) cardView.findViewById(R.id.unSyncImage);
        View splitIdentifier = cardView.findViewById(R.id.splitIdentifier);

        // Shows the net amount over all items, as priced by AmountCalculator.PriceType.ALL_ITEMS.
        totalAmountText.setText(PosHelper.formatPrice(receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS)));

        // A table number of 0 counts as a table; only a negative value means no table.
        boolean hasTable = receipt.tableNumber >= 0;
        // With a delivery type the line always shows: type Takeaway on table 5 gives Takeaway, a
        // space, the table_pre text and 5. Without one, table and room are joined with a space,
        // and the line shows only in restaurant mode and when it is non-empty.
        if (!TextUtils.isEmpty(receipt.deliveryType)) {
            tableNumberText.setText(receipt.deliveryType + (!hasTable ? "" : " " + cardView.getContext().getString(R.string.table_pre) + receipt.tableNumber));
            tableNumberText.setVisibility(View.VISIBLE);
        } else {
            String tableNumberString = hasTable? cardView.getContext().getString(R.string.table_pre)+ receipt.tableNumber : "";
            // A room is shown only for numbers above 0, unlike tables.
            if (receipt.roomNumber > 0) {
                tableNumberString += (tableNumberString.isEmpty()? "" : " ") + cardView.getContext().getString(R.string.room_number_pre) + receipt.roomNumber;
            }

            tableNumberText.setText(tableNumberString);
            tableNumberText.setVisibility(ApplicationEx.isRestaurant() && !TextUtils.isEmpty(tableNumberString) ? View.VISIBLE : View.GONE);
        }

        // Aggregator orders show as aggregator-aggregatorId. Others show the daily sequence and
        // fall back to clientRef when it is empty.
        if (TextUtils.isEmpty(receipt.aggregatorId)) {
            refNumberText.setText(TextUtils.isEmpty(receipt.dailySequence) ? receipt.clientRef : receipt.dailySequence);
        } else {
            refNumberText.setText(receipt.aggregator + "-" + receipt.aggregatorId);
        }
        // The reference is hidden on screens 500dp wide or narrower.
        refNumberText.setVisibility(ApplicationEx.getScreenWidthDp() > 500 ? View.VISIBLE : View.GONE);
        timeText.setText(receipt.getCreatedTime());
        stewardText.setText(TextUtils.isEmpty(receipt.steward) ? cardView.getContext().getString(R.string.no_steward) : receipt.steward);
        Pair<Integer, Integer> screenSize = PosHelper.getScreenSizeDp(cardView.getContext());
        // A receipt with no integrator counts as physical, and its customer address is never
        // appended.
        boolean isPhysicalReceipt = TextUtils.isEmpty(receipt.integrator);
        String name = receipt.getCustomerDisplayName();
        // The address is appended only when the first value from getScreenSizeDp is above 600 and
        // the address is not empty.
        if (!isPhysicalReceipt && screenSize.first > 600 && !TextUtils.isEmpty(receipt.customerAddress)) {
            name += " " + receipt.customerAddress;
        }
        customerText.setText(name);
        customerText.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
        tagsText.setText(!TextUtils.isEmpty(receipt.tags) ? receipt.tags : "");
        tagsText.setVisibility(TextUtils.isEmpty(receipt.tags) ? View.GONE : View.VISIBLE);
        String notes = PosHelper.toStringOrEmpty(receipt.notes);
        notesText.setText(notes);
        notesText.setVisibility(TextUtils.isEmpty(notes) ? View.GONE : View.VISIBLE);
        // The prepared icon shows only for status PREPARED, and the unsynced icon shows whenever
        // synced is false.
        preparedImage.setVisibility(Receipt.Status.PREPARED.equals(receipt.status) ? View.VISIBLE : View.GONE);
        unSyncImage.setVisibility(receipt.synced ? View.GONE : View.VISIBLE);

        // Charge and void go through DebouncedClickListener, void with 1000L. Edit and the
        // more-options button use plain lambdas.
        cardView.findViewById(R.id.completeButton).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - charge button clicked. {}", getReceipt().clientRef);
                if (listener != null) {
                    listener.onChargeClicked(OngoingReceiptCard.this);
                }
            }
        });
        cardView.findViewById(R.id.editButton).setOnClickListener(v -> onEditClicked(v));
        cardView.findViewById(R.id.deleteButton).setOnClickListener(new DebouncedClickListener(1000L) {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - void button clicked. {}", getReceipt().clientRef);
                if (listener != null) {
                    listener.onVoidClicked(OngoingReceiptCard.this);
                }
            }
        });

        cardView.findViewById(R.id.moreOptionsButton).setOnClickListener(v -> showExtraActionsMenu(v));
        // The card is highlighted when the steward matches the logged-in user; this branch only
        // ever sets the color.
        View innerLayout = cardView.findViewById(R.id.containerLayout);
        if (innerLayout != null) {
            if (TextUtils.equals(receipt.steward, ApplicationEx.getUserName())) {
                innerLayout.setBackgroundColor(cardView.getContext().getResources().getColor(R.color.theme_primary_lighter_plus));
            }
        }

        // Customer users see no action buttons at all.
        if (ApplicationEx.isCustomerUser()) {
            cardView.findViewById(R.id.actionsLayout).setVisibility(View.GONE);
        }

        // Any receipt with a splitParent shows the marker, and all receipts with the same
        // splitParent get the same color.
        boolean isSplitOrChildSplit = !TextUtils.isEmpty(receipt.splitParent);
        splitIdentifier.setVisibility(isSplitOrChildSplit ? View.VISIBLE : View.GONE);
        if (isSplitOrChildSplit) {
            splitIdentifier.setBackgroundColor(resolveSplitColor(cardView.getContext(), receipt.splitParent));
        }

        boolean isUrbanPiper = "urbanpiper".equals(receipt.integrator);
        // The status actions show for UrbanPiper orders only.
        cardView.findViewById(R.id.integratorActionsLayout).setVisibility(isUrbanPiper ? View.VISIBLE : View.GONE);
        // Each status button tracks one step: Placed shows accept, Acknowledged shows food ready,
        // and Food Ready shows dispatch.
        View acceptButton = cardView.findViewById(R.id.integratorAcceptButton);
        acceptButton.setVisibility("Placed".equals(receipt.integratorStatus) ? View.VISIBLE : View.GONE);
        acceptButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - integrator accept button clicked. {}. has listener: {}",
                        getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onAcceptClicked(OngoingReceiptCard.this);
                }
            }
        });
        View foodReadyButton = cardView.findViewById(R.id.integratorFoodReadyButton);
        foodReadyButton.setVisibility("Acknowledged".equals(receipt.integratorStatus) ? View.VISIBLE : View.GONE);
        foodReadyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - integrator food ready button clicked. {}. has listener: {}",
                        getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onFoodReadyClicked(OngoingReceiptCard.this);
                }
            }
        });
        View cancelButton = cardView.findViewById(R.id.integratorCancelButton);
        // Cancel stays visible for every status except Cancelled, Completed and Dispatched,
        // including statuses not listed here.
        cancelButton.setVisibility("Cancelled".equals(receipt.integratorStatus) ||
                                        "Completed".equals(receipt.integratorStatus) ||
                                        "Dispatched".equals(receipt.integratorStatus)?
                                            View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - integrator cancel button clicked. {}. has listener: {}",
                        getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onCancelClicked(OngoingReceiptCard.this);
                }
            }
        });
        View dispatchButton = cardView.findViewById(R.id.integratorDispatchButton);
        dispatchButton.setVisibility("Food Ready".equals(receipt.integratorStatus) ? View.VISIBLE : View.GONE);
        dispatchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                logger.info("OngoingReceiptCard - integrator dispatch button clicked. {}. has listener: {}",
                        getReceipt().clientRef, listener != null);
                if (listener != null) {
                    listener.onDispatchClicked(OngoingReceiptCard.this);
                }
            }
        });

        Chip chip = cardView.findViewById(R.id.statusChip);
        // The chip is hidden when the integrator status is empty.
        chip.setVisibility(TextUtils.isEmpty(receipt.integratorStatus) ? View.GONE : View.VISIBLE);
        String status = PosHelper.toStringOrEmpty(receipt.integratorStatus);
        chip.setText(status);

        // Completed and Dispatched share green, and any status not listed falls to
        // light_text_color.
        switch (status) {
            case "Placed":
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.app_primary_accent)));
                break;
            case "Acknowledged":
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.theme_primary_light)));
                break;
            case "Food Ready":
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.light_green)));
                break;
            case "Completed":
            case "Dispatched":
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.green)));
                break;
            case "Cancelled":
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.red)));
                break;
            default:
                chip.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(cardView.getContext(), R.color.light_text_color)));
        }
    }
}
