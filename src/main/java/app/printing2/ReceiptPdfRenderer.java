/*
 * Lays out a Receipt as an A4 PDF by drawing text, lines and a logo straight onto each page's
 * Canvas through PrintedPdfDocument. Each drawing helper takes the current baseline y and returns
 * the next one, so the layout is a single vertical cursor passed from call to call, with
 * buildReceiptPdf as the entry point. The helpers share one Paint, whose typeface, size and
 * alignment they change and then set back, plus a static Rect used for text measurement. When the
 * cursor nears the bottom of a page, that page gets a footer and is closed, and the next page
 * repeats the receipt header before drawing continues.
 */
package app.printing2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Pair;

import receipt.pricing.AmountCalculator;
import receipt.pricing.DefaultAmountCalculator;
import app.printing.ReceiptFormatter;
import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.alrirel.pos.core.ApplicationEx;
import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptPayment;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static members, so it is used through its static methods and is never instantiated.
 */
public abstract class ReceiptPdfRenderer {

    private static final Typeface regularTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    private static final Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * Scratch rectangle that every measuring helper overwrites through getTextBounds, so its
     * contents are valid only right after that call.
     */
    private static final Rect textBounds = new Rect();

    public static float drawHeader(Canvas canvas, Paint paint, float y) {
        Bitmap logo = ApplicationEx.getBillLogo();
        if (logo != null) {
            // The logo is always drawn 50 points tall and centered horizontally, with its width
            // scaled to keep the aspect ratio. For example, a 200x100 bitmap becomes 100x50 and
            // starts at canvas width/2 - 50.
            final int height = 50;
            // Keep the logo's aspect ratio at a fixed height
            final int width = Math.max(1, Math.round(height * ((float) logo.getWidth() / logo.getHeight())));
            float x = canvas.getWidth() / 2f - width / 2f;
            canvas.drawBitmap(Bitmap.createScaledBitmap(logo, width, height, false), x, y, null);
            // Moves the cursor 65 points for the 50-point logo, which leaves 15 points of space
            // below it.
            y += 60 + 5;
        }

        String companyName = PosHelper.getReceiptCompanyName();
        if (!TextUtils.isEmpty(companyName)) {
            // The company name is drawn at 1.5 times the current size, so 15 at the usual 10. The
            // size is restored afterwards so that later lines are not enlarged.
            float originalTextSize = paint.getTextSize();
            paint.setTextSize(originalTextSize * 1.5f);
            y = drawCenteredText(canvas, paint, companyName, y);
            paint.setTextSize(originalTextSize);
        }

        String topLine1 = PosHelper.getReceiptTopLine1();
        String topLine2 = PosHelper.getReceiptTopLine2();

        if (!TextUtils.isEmpty(topLine1)) {
            y = drawCenteredText(canvas, paint, topLine1, y);
        }
        if (!TextUtils.isEmpty(topLine2)) {
            y = drawCenteredText(canvas, paint, topLine2, y);
        }

        return y;
    }

    private static float drawColumnHeaders(Canvas canvas, Paint paint, float y) {
        y = drawSeparatorLine(canvas, paint, y);

        // Header labels sit at the same right offsets (30, 100, 170) that drawItem uses for each
        // row, so the values line up under them. The return values are ignored so that all four
        // labels share one baseline.
        paint.setTypeface(boldTypeface);
        canvas.drawText("Item", 30, y, paint);
        drawRightAlignedText(canvas, paint, "Total", y, 30);
        drawRightAlignedText(canvas, paint, "Price", y, 100);
        drawRightAlignedText(canvas, paint, "Quantity", y, 170);
        paint.setTypeface(regularTypeface);

        // Adds 10 points below the label baseline before the closing line; the separator then adds
        // 20 more.
        y = drawSeparatorLine(canvas, paint, y + 10);

        return y;
    }

    /**
     * Draws the block that opens each page: the shop header, then the receipt's descriptive lines,
     * each centered and each shown only when its field is set. Column headers are added only when
     * itemHeaders is true.
     */
    private static float drawReceiptInfo(Canvas canvas, Paint paint, float y, Receipt r,
                                         AmountCalculator.PriceType priceType,
                                         boolean itemHeaders) {
        y = drawHeader(canvas, paint, y);

        y = drawCenteredText(canvas, paint, r.getCreatedTime(), y);
        
        // Display table number for restaurants
        if (ApplicationEx.isRestaurant() && r.tableNumber >= 0) {
            y = drawCenteredText(canvas, paint, "Table " + r.tableNumber, y);
        }
        
        // Display room number
        if (r.roomNumber > 0) {
            y = drawCenteredText(canvas, paint, "Room " + r.roomNumber, y);
        }
        
        if (!TextUtils.isEmpty(r.getCustomerDisplayName())) {
            String customerText = "Customer: " + r.customerDisplayName;
            y = drawCenteredText(canvas, paint, customerText, y);
        }
        if (!TextUtils.isEmpty(r.custom1)) {
            String str = (TextUtils.isEmpty(r.custom1DisplayName) ? "Custom Field 1" : r.custom1DisplayName) + ": " + r.custom1;
            y = drawCenteredText(canvas, paint, str, y);
        }
        if (!TextUtils.isEmpty(r.custom2)) {
            String str = (TextUtils.isEmpty(r.custom2DisplayName) ? "Custom Field 2" : r.custom2DisplayName) + ": " + r.custom2;
            y = drawCenteredText(canvas, paint, str, y);
        }
        if (!TextUtils.isEmpty(r.custom3)) {
            String str = (TextUtils.isEmpty(r.custom3DisplayName) ? "Custom Field 3" : r.custom3DisplayName) + ": " + r.custom3;
            y = drawCenteredText(canvas, paint, str, y);
        }
        if (!TextUtils.isEmpty(r.cashier) || !TextUtils.isEmpty(r.steward)) {
            // When a cashier is set, its text ends with a space so the steward or salesperson
            // label can follow on the same line. With only a steward, the line starts directly
            // with that label.
            String cashierText = TextUtils.isEmpty(r.cashier)
                    ? ""
                    : "Cashier: " + r.cashier + " ";

            if (!TextUtils.isEmpty(r.steward)) {
                cashierText += PosHelper.getStewardOrSalespersonLabel() + ": " + r.steward;
            }

            y = drawCenteredText(canvas, paint, cashierText, y);
        }
        if (r.refundTimestamp > 0) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            y = drawCenteredText(canvas, paint, "Refund Time: " + dateFormat.format(new Date(r.refundTimestamp)), y);
            y = drawCenteredText(canvas, paint, "Refund By: " + r.refundUser, y);
        }
        if (!TextUtils.isEmpty(r.tags)) {
            y = drawCenteredText(canvas, paint, r.tags, y);
        }
        if (!TextUtils.isEmpty(r.deliveryType)) {
            y = drawCenteredText(canvas, paint, r.deliveryType, y);
        }
        // Only a partial bill gets a label: BAR_ITEMS_ONLY shows "Bar Bill" and any other type
        // shows "Kitchen Bill".
        if (priceType != AmountCalculator.PriceType.ALL_ITEMS) {
            String billType = priceType == AmountCalculator.PriceType.BAR_ITEMS_ONLY ? "Bar Bill" : "Kitchen Bill";
            y = drawCenteredText(canvas, paint, billType, y);
        }

        if (itemHeaders) {
            y = drawColumnHeaders(canvas, paint, y);
        }
        return y;
    }

    /**
     * Draws one item row: the name at x=30, then total, price and quantity right-aligned on the
     * same baseline. Below it go smaller lines for each addition and for any discounts. Returns
     * the cursor after a 5-point gap.
     */
    private static float drawItem(Canvas canvas, Paint paint, float y, ReceiptItem item, boolean roundPrices) {
        canvas.drawText(item.itemDisplayName, 30, y, paint);
        String total = ReceiptFormatter.formatGrossAmount(item, roundPrices);
        String price = ReceiptFormatter.formatItemPrice(item, roundPrices);
        String quantity = PosHelper.formatDecimal(item.quantity);
        drawRightAlignedText(canvas, paint, total, y, 30);
        drawRightAlignedText(canvas, paint, price, y, 100);
        drawRightAlignedText(canvas, paint, quantity, y, 170);
        y += 10;

        // Sub-lines use size 7. Size 10 is set again at the end rather than the caller's earlier
        // size, and this relies on every caller using 10.
        paint.setTextSize(7);
        for (Map.Entry<String, Double> addition : item.additions.entrySet()) {
            String text = "  " + addition.getKey();
            // An addition shows its price only when it is nonzero and shows "x N" only when its
            // quantity is above 1. For example, "Cheese" at 1.50 with quantity 2 prints "  Cheese
            // (1.50) x 2".
            if (!PosHelper.doublesEqual(addition.getValue(), 0.0)) {
                text += " (" + PosHelper.formatPrice(addition.getValue()) + ")";
            }

            Double additionQuantity = item.additionQuantities.get(addition.getKey());
            if (additionQuantity != null && additionQuantity > 1) {
                text += " x " + PosHelper.formatDecimal(additionQuantity);
            }

            canvas.drawText(text, 30, y, paint);
            y += 10;
        }

        if (item.discount > 0) {
            // A percentage discount is stored as a fraction and multiplied by 100 for display, so
            // 0.1 shows as "10%". A fixed discount is per unit and is multiplied by quantity, so
            // 2.00 on 3 units shows 6.00.
            String discount = item.isPercentageDiscount
                    ? PosHelper.formatDecimal(item.discount * 100) + "% (" + PosHelper.formatPrice(item.getDiscountAmount()) + ")"
                    : PosHelper.formatPrice(item.discount * item.quantity);
            canvas.drawText(discount + " discount applicable", 40, y, paint);
            y += 10;
        }
        if (item.promotionalDiscount > 0) {
            String discount = item.isPercentagePromotionalDiscount
                    ? PosHelper.formatDecimal(item.promotionalDiscount * 100) + "%"
                    : PosHelper.formatPrice(item.promotionalDiscount * item.quantity);
            canvas.drawText(discount + " discount applicable", 40, y, paint);
            y += 10;
        }
        paint.setTextSize(10);

        y += 5;
        return y;
    }

    /**
     * The label's right edge sits 140 points from the right edge and the amount's 30, so the
     * amounts line up under the Total column. The cursor always moves 15 points, whatever the text
     * size.
     */
    private static float drawAmountLine(Canvas canvas, Paint paint, float y, String label, double amount, boolean roundPrices) {
        drawRightAlignedText(canvas, paint, label, y, 140);
        drawRightAlignedText(canvas, paint, PosHelper.formatAmount(amount, roundPrices), y, 30);
        y += 15;
        return y;
    }

    private static float drawCenteredText(Canvas canvas, Paint paint, String text, float y) {
        // The caller may have set CENTER alignment, but x is computed here as the left edge, so
        // LEFT is set first. For example, on a 600-wide page, text 80 wide starts at 300 - 40 =
        // 260.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, canvas.getWidth() / 2f - textBounds.width() / 2f, y, paint);
        y += textBounds.height();

        // The gap is 70% of the text size, capped at 10. Size 10 gives 7, while sizes 15 and 18
        // both give 10.
        float graceLine = Math.min(paint.getTextSize() * 0.7f, 10);
        y += graceLine;

        return y;
    }

    private static float drawRightAlignedText(Canvas canvas, Paint paint, String text, float y, float marginRight) {
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // x is chosen so the text's right edge ends marginRight points before the page edge. Text
        // 40 wide with margin 30 on a 600-wide page starts at 530.
        canvas.drawText(text, canvas.getWidth() - marginRight - textBounds.width(), y, paint);
        y += textBounds.height();

        // Unlike drawCenteredText, this gap has no cap.
        float graceLine = paint.getTextSize() * 0.7f;
        y += graceLine;

        return y;
    }

    /**
     * Spans the page width minus 30 on each side and moves the cursor 20 points down, so the next
     * text baseline sits below the line.
     */
    private static float drawSeparatorLine(Canvas canvas, Paint paint, float y) {
        canvas.drawLine(30, y, canvas.getWidth() - 30, y, paint);
        return y + 20;
    }

    /**
     * Fills in and returns the whole document, every page finished. The caller must write it out
     * or close it.
     */
    public static PrintedPdfDocument buildReceiptPdf(Context context, Receipt r) {
        final AmountCalculator.PriceType priceType = AmountCalculator.PriceType.ALL_ITEMS;

        PrintAttributes printAttrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, printAttrs);
        // PdfDocument page indices start at 0, while pageNumber counts from 1 for the printed
        // label, so later pages are started at pageNumber - 1.
        PdfDocument.Page page = pdfDocument.startPage(0);
        int pageNumber = 1;

        final float marginLeft = 30;
        final float marginTop = 30;
        final float marginRight = 30;
        final float marginBottom = 50;

        float y = marginTop;
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(regularTypeface);

        // Fills the first page with white before text color and size are set. drawPaint uses only
        // the paint's color and style.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(10);

        y = drawReceiptInfo(canvas, paint, y, r, priceType, true);
        boolean roundPrices = PosHelper.isRoundPrices();

        // Draw each item in new page, if needed
        for (ReceiptItem item : r.items) {
            if (item.matchesPriceType(priceType)) {
                // The space check comes before each item. Once the cursor is within 50 points of
                // the bottom, that page is closed with a footer: the page label on the left, the
                // reference centered and "Continued..." on the right, all on one baseline. The
                // next page then opens with the full receipt info and column headers.
                if (y > canvas.getHeight() - marginBottom) {
                    y = drawSeparatorLine(canvas, paint, y);
                    canvas.drawText("Page " + pageNumber, marginLeft, y, paint);
                    drawCenteredText(canvas, paint, getReferenceText(r), y);
                    drawRightAlignedText(canvas, paint, "Continued...", y, marginRight);
                    pdfDocument.finishPage(page);

                    pageNumber++;
                    page = pdfDocument.startPage(pageNumber - 1);
                    y = marginTop;
                    canvas = page.getCanvas();
                    y = drawReceiptInfo(canvas, paint, y, r, priceType, true);
                }

                y = drawItem(canvas, paint, y, item, roundPrices);
            }
        }

        y = drawSeparatorLine(canvas, paint, y);

        // Draw footer in new page, if needed
        if (y > canvas.getHeight() - 200) { // 200 = minimum required space
            canvas.drawText("Page " + pageNumber, marginLeft, y, paint);
            drawCenteredText(canvas, paint, getReferenceText(r), y);
            drawRightAlignedText(canvas, paint, "Continued...", y, marginRight);
            pdfDocument.finishPage(page);

            pageNumber++;
            page = pdfDocument.startPage(pageNumber - 1);
            y = marginTop;
            canvas = page.getCanvas();
            y = drawReceiptInfo(canvas, paint, y, r, priceType, false);
            y = drawSeparatorLine(canvas, paint, y);
        }

        // --- Draw rest of the receipt on same page ---

        y = drawAmountLine(canvas, paint, y, "Gross Amount", r.getGrossAmount(priceType), roundPrices);

        double serviceCharge = r.getServiceChargeAmount(priceType);
        if (serviceCharge > 0) {
            y = drawAmountLine(canvas, paint, y, "Service Charge", serviceCharge, roundPrices);
        }

        double tax1 = r.getTax1(priceType);
        double tax2 = r.getTax2(priceType);
        if (tax1 > 0) {
            String text = TextUtils.isEmpty(r.tax1DisplayName) ? ApplicationEx.getAppContext().getString(R.string.tax1)
                    : r.tax1DisplayName;
            y = drawAmountLine(canvas, paint, y, text, tax1, roundPrices);
        }
        if (tax2 > 0) {
            String text = TextUtils.isEmpty(r.tax2DisplayName) ? ApplicationEx.getAppContext().getString(R.string.tax2)
                    : r.tax2DisplayName;
            y = drawAmountLine(canvas, paint, y, text, tax2, roundPrices);
        }

        double discountAmount = r.getTotalDiscountAmount(priceType);
        double promotionalDiscount = r.getTotalPromotionalDiscountAmount(priceType);
        if (discountAmount > 0 || promotionalDiscount > 0) {
            String discountStr = "Discounts";
            // The percentage is added to the label only when the receipt-wide percentage discount
            // is the only discount source: no promotional discount and no item with its own
            // discount. For example, 0.15 shows "Discounts (15%)".
            if (r.discount > 0 && r.isPercentageDiscount &&
                    PosHelper.doublesEqual(promotionalDiscount, 0.0)) {
                boolean hasItemDiscounts = false;
                for (ReceiptItem item : r.items) {
                    if (item.discount > 0) {
                        hasItemDiscounts = true;
                        break;
                    }
                }
                if (!hasItemDiscounts) {
                    discountStr = "Discounts (" + PosHelper.formatDecimal(r.discount * 100) + "%)";
                }
            }
            y = drawAmountLine(canvas, paint, y, discountStr,
                    discountAmount + promotionalDiscount, roundPrices);
        }

        double creditCardExcess = r.getCreditCardExcessPayment(priceType);
        if (creditCardExcess > 0) {
            y = drawAmountLine(canvas, paint, y, "Credit Card Fee", creditCardExcess, roundPrices);
        }

        double returns = r.getTotalReturns();
        if (returns > 0) {
            y = drawAmountLine(canvas, paint, y, "Goods Returns", returns, roundPrices);
        }

        double giftCardsAmount = r.getTotalGiftCards();
        if (giftCardsAmount > 0) {
            y = drawAmountLine(canvas, paint, y, "Gift Cards", giftCardsAmount, roundPrices);
        }

        y += 5;
        // The Total line is drawn at size 17, but drawAmountLine still advances only 15 points,
        // and the size goes back to 10 right after.
        paint.setTextSize(17);
        y = drawAmountLine(canvas, paint, y, "Total", r.getNetAmount(priceType), roundPrices);
        paint.setTextSize(10);

        if (r.payments != null && priceType == AmountCalculator.PriceType.ALL_ITEMS) {
            double cashAmount = 0;
            double cashPaidAmount = 0;
            // Payments with an amount of 0 or less are skipped. Each non-cash payment gets its own
            // line, while all cash payments are added up into one CASH line after the loop.
            for (ReceiptPayment payment : r.payments) {
                if (payment.amount > 0) {
                    if (payment.type.equals(Receipt.PaymentType.CASH.name())) {
                        cashAmount += payment.amount;
                        cashPaidAmount += payment.cashPaid;
                    } else {
                        String paymentType = payment.type;
                        // Room charges show the receipt's room number, for example "ROOM (12)".
                        if (paymentType.equals(Receipt.PaymentType.ROOM.name())) {
                            paymentType += " (" + r.roomNumber + ")";
                        }
                        y = drawAmountLine(canvas, paint, y, paymentType, payment.amount, roundPrices);
                    }
                }
            }

            if (cashAmount > 0) {
                // Shows the cash tendered when it was recorded, otherwise the cash amount. For
                // example, an amount of 45 with 50 paid prints CASH 50 and then Balance 5. With no
                // recorded tender, the change is negative and no Balance line appears.
                y = drawAmountLine(canvas, paint, y, Receipt.PaymentType.CASH.name(),
                        cashPaidAmount > 0 ? cashPaidAmount : cashAmount, roundPrices);
                double change = cashPaidAmount - cashAmount;
                if (change > 0) {
                    y = drawAmountLine(canvas, paint, y, "Balance", change, roundPrices);
                }
            }
        }

        y = drawSeparatorLine(canvas, paint, y);

        if (!TextUtils.isEmpty(r.notes)) {
            canvas.drawText(r.notes, marginLeft, y, paint);
            y += 15;
        }

        if (PosHelper.isLoyaltyEnabled() && !TextUtils.isEmpty(r.customerName)) {
            y = drawSeparatorLine(canvas, paint, y);
            canvas.drawText("Loyalty Points", marginLeft, y, paint);
            y += 10;
            canvas.drawText("Earned Points: " + PosHelper.formatPrice(r.loyaltyPointsEarned), marginLeft, y, paint);
            y += 10;
            canvas.drawText("Total Points: " + PosHelper.formatPrice(r.loyaltyPointBalance), marginLeft, y, paint);
            y += 10;

            y = drawSeparatorLine(canvas, paint, y);
        }

        // Draw promotions
        Map<String, Pair<Double, Integer>> promotions = DefaultAmountCalculator.INSTANCE.promotionsByName(r, true);
        if (!promotions.isEmpty()) {
            y = drawSeparatorLine(canvas, paint, y);
            canvas.drawText("Promotions Applied", marginLeft, y, paint);
            y += 10;
            double total = 0;
            // Each promotion name maps to a pair whose first value is its amount. Only that value
            // is shown and summed here.
            for (Map.Entry<String, Pair<Double, Integer>> entry : promotions.entrySet()) {
                canvas.drawText(entry.getKey() + ": " + PosHelper.formatAmount(entry.getValue().first, roundPrices),
                        marginLeft, y, paint);
                y += 10;
                total += entry.getValue().first;
            }
            // A total line is added only when two or more promotions are listed.
            if (promotions.size() > 1) {
                canvas.drawText("Total: " + PosHelper.formatAmount(total, roundPrices), marginLeft, y, paint);
                y += 10;
            }
            y = drawSeparatorLine(canvas, paint, y);
        }

        String bottomLine1 = PosHelper.getReceiptBottomMessage1();

        if (!TextUtils.isEmpty(bottomLine1)) {
            canvas.drawText(bottomLine1, marginLeft, y, paint);
            y += 10;
        }

        y += 15;
        paint.setTextSize(18);
        y = drawCenteredText(canvas, paint, "Thank You", y);
        paint.setTextSize(10);

        // The page label is shown only on multi-page receipts, but the reference is always
        // centered on the same baseline just below "Thank You".
        if (pageNumber > 1) {
            canvas.drawText("Page " + pageNumber, marginLeft, y, paint);
        }
        drawCenteredText(canvas, paint, getReferenceText(r), y);

        pdfDocument.finishPage(page);

        return pdfDocument;
    }

    public static String getReferenceText(Receipt receipt) {
        boolean useDailySequence = !TextUtils.isEmpty(receipt.dailySequence);
        // When dailySequence is non-empty, clientRef is shown without a prefix; otherwise a
        // clientRef of "A12" becomes "Ref Number: A12".
        return (useDailySequence ? "" : "Ref Number: ") + receipt.clientRef;
    }
}
