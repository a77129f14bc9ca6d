/*
 * Renders a receipt onto a one-page PDF whose size and layout come from a JSON mapping, in which
 * width, height and field coordinates all use one paper unit. createReceiptPdf builds the page and
 * sets the static scale to the canvas height divided by the mapped height. It then draws the
 * header fields at fixed mapped spots, and flows item rows, summary lines, the total and the
 * payments downward from the mapped items position, with each helper taking the current baseline
 * and returning the next one. Mapped coordinates go through scaleToCanvas, so createReceiptPdf
 * must set scale before any other drawing method runs. Line spacing, text sizes and the discount
 * indent are in canvas units and are not scaled.
 */
package app.printing2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;

import app.printing.ReceiptFormatter;
import app.util.PosHelper;
import receipt.pricing.AmountCalculator;

import com.alrirel.pos.data.Receipt;
import com.alrirel.pos.data.ReceiptItem;
import com.alrirel.pos.data.ReceiptPayment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReceiptPdfRenderer2 {
    /**
     * Both typefaces are built once and swapped on the shared Paint, so only the Total line is
     * drawn bold.
     */
    private static final Typeface regularTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    private static final Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);

    /**
     * Canvas units per mapping unit, set by each createReceiptPdf call and reused by every later
     * scaleToCanvas call until the next one.
     */
    private static double scale;
    /**
     * Scratch rectangle that each text measurement overwrites, so its width must be read right
     * after the getTextBounds call that filled it.
     */
    private static final Rect textBounds = new Rect();

    public static void drawFieldText(Canvas canvas, Paint paint, JSONObject mapping, String fieldName, String text) throws JSONException {
        // TextUtils.isEmpty also covers null, so a missing mapping entry or an absent receipt
        // value simply leaves the spot blank.
        if (!mapping.has(fieldName) || TextUtils.isEmpty(text)) {
            return;
        }

        JSONObject fieldMapping = mapping.getJSONObject(fieldName);
        int x = scaleToCanvas(fieldMapping.getInt("x"));
        int y = scaleToCanvas(fieldMapping.getInt("y"));

        // The mapped y is the text baseline, not the top of the text.
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Draws an item row (item line, additions, discounts). Returns the updated y
     */
    private static int drawItemRow(
            Canvas canvas, Paint paint, JSONObject mapping, int y, ReceiptItem item, boolean roundPrices) throws JSONException {

        // All four column keys must exist in the mapping, or this throws JSONException; their x
        // values are the left edge for the item name and the right edge for the numeric columns.
        int itemColumnX = scaleToCanvas(mapping.getJSONObject("colItem").getInt("x"));
        int qtyColumnX = scaleToCanvas(mapping.getJSONObject("colQty").getInt("x"));
        int priceColumnX = scaleToCanvas(mapping.getJSONObject("colPrice").getInt("x"));
        int totalColumnX = scaleToCanvas(mapping.getJSONObject("colTotal").getInt("x"));

        // item
        canvas.drawText(item.itemDisplayName, itemColumnX, y, paint);

        // price and quantity
        String qty = PosHelper.formatDecimal(item.quantity);
        String itemPrice = ReceiptFormatter.formatItemPrice(item, roundPrices);
        String total = ReceiptFormatter.formatGrossAmount(item, roundPrices);
        drawRightAligned(canvas, paint, qty, y, qtyColumnX);
        drawRightAligned(canvas, paint, itemPrice, y, priceColumnX);
        drawRightAligned(canvas, paint, total, y, totalColumnX);

        // From here each line adds 10 to y. For an item with two additions and a discount, a y of
        // 100 steps to 110, 120, 130 and 140, and 145 is returned.
        y += 10;

        // Sub-lines use a smaller size, and size 10 is restored before returning because the
        // caller keeps drawing with the same Paint.
        paint.setTextSize(7);
        // addition details
        for (Map.Entry<String, Double> addition : item.additions.entrySet()) {
            String additionText = "  " + addition.getKey();
            // Free additions show no price, and a quantity suffix appears only above 1.
            if (!PosHelper.doublesEqual(addition.getValue(), 0.0)) {
                additionText += " (" + PosHelper.formatPrice(addition.getValue()) + ")";
            }

            Double additionQuantity = item.additionQuantities.get(addition.getKey());
            if (additionQuantity != null && additionQuantity > 1) {
                additionText += " x " + PosHelper.formatDecimal(additionQuantity);
            }
            canvas.drawText(additionText, itemColumnX, y, paint);
            y += 10;
        }

        // Discount
        if (item.discount > 0) {
            // A percentage discount is stored as a fraction, so 0.15 prints as 15% with its
            // amount. A fixed discount is per unit, so 2.50 on 3 units prints 7.50.
            String discount = item.isPercentageDiscount ? PosHelper.formatDecimal(item.discount * 100) + "%" + " (" + PosHelper.formatPrice(item.getDiscountAmount()) + ")" :  PosHelper.formatPrice(item.discount * item.quantity);
            canvas.drawText(discount + " discount applicable", 40, y, paint);
            y += 10;

        }

        // Promotional Discount
        if (item.promotionalDiscount > 0) {
            String discount = item.isPercentagePromotionalDiscount ? PosHelper.formatDecimal(item.promotionalDiscount * 100) + "%" : PosHelper.formatPrice(item.promotionalDiscount * item.quantity);
            canvas.drawText(discount + " discount applicable", 40, y, paint);
            y += 10;

        }
        paint.setTextSize(10);

        return y + 5;
    }

    private static int drawSummaryLine(Canvas canvas, Paint paint, int labelColumn, int y, int padding, String label, double amount, boolean roundPrices) {
        // The label ends one padding width left of the column, leaving room for an amount as wide
        // as the padding sample string.
        drawRightAligned(canvas, paint, label, y, labelColumn - padding);
        String text = PosHelper.formatAmount(amount, roundPrices);
        drawRightAligned(canvas, paint, text, y, labelColumn);
        return y + 15;
    }

    private static void drawRightAligned(Canvas canvas, Paint paint, String text, float y, float rightX) {
        // Alignment is forced to LEFT because the start x is worked out by hand: a text 30 wide
        // with rightX 200 starts at 170.
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float x = rightX - textBounds.width();
        canvas.drawText(text, x, y, paint);
    }

    public static PrintedPdfDocument createReceiptPdf(Context context, Receipt receipt, JSONObject mapping) throws JSONException {
        int paperWidth = mapping.getInt("width");
        int paperHeight = mapping.getInt("height");

        // The mapping is in millimetres, while MediaSize takes thousandths of an inch.
        int pdfWidth = toInchUnits(paperWidth);
        int pdfHeight = toInchUnits(paperHeight);

        // Zero minimum margins keep the canvas origin at the paper edge, which is where the mapped
        // coordinates are measured from.
        PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("spice_receipt_print", "spice_receipt_print", pdfWidth, pdfHeight))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, printAttributes);

        PdfDocument.Page page = pdfDocument.startPage(0);
        Canvas canvas = page.getCanvas();
        // Say the canvas is 566 high for a mapped height of 200: scale is 2.83, and a mapped x of
        // 50 lands at 141.
        scale = (float) canvas.getHeight() / paperHeight;

        canvas.getWidth();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(regularTypeface);
        // The whole page is filled white before the colour switches to black for text.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        paint.setColor(Color.BLACK);

        paint.setTextSize(10);


        // draw header values
        drawFieldText(canvas, paint, mapping, "time", receipt.getCreatedTime());
        drawFieldText(canvas, paint, mapping, "customer", receipt.customerName);
        drawFieldText(canvas, paint, mapping, "cashier", receipt.cashier);
        drawFieldText(canvas, paint, mapping, "steward", receipt.steward);
        drawFieldText(canvas, paint, mapping, "tags", receipt.tags);
        drawFieldText(canvas, paint, mapping, "deliveryType", receipt.deliveryType);
        drawFieldText(canvas, paint, mapping, "clientRef", buildClientRef(receipt));


        boolean roundPrice = PosHelper.isRoundPrices();
        // y holds the baseline of the next line, starting at the mapped items position.
        int y = scaleToCanvas(mapping.getJSONObject("items").getInt("y"));
        // print items
        for (ReceiptItem item : receipt.items) {
            y = drawItemRow(canvas, paint, mapping, y, item, roundPrice);
        }
        y += 5;

        // draw summary values
        paint.getTextBounds("100000000.00", 0, 12, textBounds);
        int summaryPadding = textBounds.width();
        // Summary amounts share the item total column's right edge, so they line up under the item
        // totals.
        int summaryLabelColumnX = scaleToCanvas(mapping.getJSONObject("colTotal").getInt("x"));

        double ccChargeAmount = receipt.getCreditCardExcessPayment(AmountCalculator.PriceType.ALL_ITEMS);
        // The fee, returns and gift cards lines appear only when positive, so zero-value lines
        // take no vertical space.
        if (ccChargeAmount > 0) {
            y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, "Credit Card Fee", ccChargeAmount, roundPrice);
        }

        double returnAmount = receipt.getTotalReturns();
        if (returnAmount > 0) {
            y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, "Goods Returns", returnAmount, roundPrice);
        }

        double gcAmount = receipt.getTotalGiftCards();
        if (gcAmount > 0) {
            y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, "Gift Cards", gcAmount, roundPrice);
        }

        // total value
        y += 5;
        paint.setTypeface(boldTypeface);
        double amount = receipt.getNetAmount(AmountCalculator.PriceType.ALL_ITEMS);
        y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, "Total", amount, roundPrice);
        // Back to regular so the payment lines are not bold.
        paint.setTypeface(regularTypeface);

        // print payments
        if (receipt.payments != null) {
            double totalCashPayments = 0;
            double totalCashPaid = 0;
            for (ReceiptPayment payment : receipt.payments) {
                // Payments of zero or less are skipped entirely, and all cash payments are merged
                // into one CASH line drawn after the other payment types.
                if (payment.amount > 0) {
                    if (payment.type.equals(Receipt.PaymentType.CASH.name())) {
                        totalCashPayments += payment.amount;
                        totalCashPaid += payment.cashPaid;
                    } else {
                        String paymentLabel = payment.type;
                        if (paymentLabel.equals(Receipt.PaymentType.ROOM.name())) {
                            // Room charges show the receipt's room number so the charge can be
                            // traced.
                            paymentLabel += " (" + receipt.roomNumber + ")";
                        }
                        y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, paymentLabel, payment.amount, roundPrice);
                    }
                }
            }
            if (totalCashPayments > 0) {
                // Shows the cash handed over when it was recorded, otherwise the cash amounts
                // applied.
                double paid = totalCashPaid > 0 ? totalCashPaid : totalCashPayments;
                y = drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, Receipt.PaymentType.CASH.name(), paid, roundPrice);

                // Change owed: 50 paid against 42 of cash payments gives a Balance of 8. The
                // returned y is not kept because this is the last line.
                double balance = totalCashPaid - totalCashPayments;
                if (balance > 0) {
                    drawSummaryLine(canvas, paint, summaryLabelColumnX, y, summaryPadding, "Balance", balance, roundPrice);
                }
            }
        }
        pdfDocument.finishPage(page);

        return pdfDocument;
    }

    public static String buildClientRef(Receipt receipt) {
        // The label is added only when there is no daily sequence; otherwise the bare client
        // reference is shown.
        String refLabel = TextUtils.isEmpty(receipt.dailySequence) ? "Ref Number: " : "";
        return refLabel + receipt.clientRef;
    }

    // converts millimeters to thousandths of an inch
    public static int toInchUnits(int millimeters) {
        // One millimetre is about 39.37 thousandths of an inch, so 80 mm becomes 3149 after
        // truncation.
        return (int) (millimeters * 39.37F);
    }

    public static int scaleToCanvas(int x) {
        // The cast truncates toward zero, so 141.5 becomes 141.
        return (int) (x * scale);
    }
}
