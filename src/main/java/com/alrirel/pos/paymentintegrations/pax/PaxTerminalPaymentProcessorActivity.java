/*
 * Runs a card sale on a USB-attached PAX terminal from a dialog-style activity and returns the
 * card details to the caller as an activity result. onCreate reads the amount extra and calls
 * startPayment, which shows the spinner and chains the PrintResult from findPaxTerminal to
 * onPaymentSuccess or onPaymentFailure. findPaxTerminal picks the first PAX device. Then, on a
 * background thread, it connects, sends one JSON sale command tagged with a fresh ecrRef, and
 * polls until parseSaleResponse accepts a reply line carrying that same ecrRef. An approved reply
 * finishes with the card fields; a declined reply or a comm error shows retry and manual buttons,
 * and the manual path returns the card type and reference typed by the user.
 */
package com.alrirel.pos.paymentintegrations.pax;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.util.PosHelper;

import com.flexi.pos.steward.R;
import com.google.android.material.textfield.TextInputEditText;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.ArrayList;
import java.util.Scanner;

import app.cache.PrintResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaxTerminalPaymentProcessorActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(PaxTerminalPaymentProcessorActivity.class);

    /**
     * Amount in currency units, read from the PAYMENT_AMOUNT extra (0.0 when absent); it is
     * converted to cents only when the sale command is built.
     */
    private double paymentAmount;

    private ProgressBar progressBar;
    private TextView errorMessageText;
    private Button okButton;
    private Button retryButton;
    private Button manualButton;
    private ImageView checkImageView;

    /**
     * Manual-entry views, hidden until onManualClicked shows them; submitPaymentDetails reads the
     * two text fields.
     */
    private View cardExtraLayout;
    private AppCompatAutoCompleteTextView cardTypeText;
    private TextInputEditText cardPaymentRefText;
    private TextView manualPaymentPrompt;

    /**
     * Written by the worker thread just before each sale command, so each attempt gets its own
     * value; parseSaleResponse compares every reply against it, which makes replies meant for an
     * earlier attempt get skipped.
     */
    private String ecrRef;

    /**
     * Returns the PrintResult at once. It is rejected before returning when there are no USB
     * devices or no PAX device; otherwise only the worker thread settles it. Each call creates a
     * new USB host, so a retry starts from a fresh connection.
     */
    private PrintResult findPaxTerminal() {
        PrintResult pr = new PrintResult();

        PaxGLComm usbComm = PaxGLComm.getInstance(this);
        ICommUsbHost usbHost = usbComm.createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> usbDeviceInfos = usbHost.getPeerDevice();
        if (usbDeviceInfos.isEmpty()) {
            pr.reject("No USB devices found");
            return pr;
        }

        ICommUsbHost.IUsbDeviceInfo paxDeviceInfo = null;
        // Logs every interface of each device for diagnosis and stops at the first device
        // reporting isPaxDevice(), so devices after the first match are never inspected.
        for (int i = 0 ; i < usbDeviceInfos.size(); i++) {
            ICommUsbHost.IUsbDeviceInfo deviceInfo = usbDeviceInfos.get(i);
            UsbDevice usbDevice = deviceInfo.getDevice();

            int interfaceCount = deviceInfo.getDeviceInterfaces().size();
            logger.info("Checking usb device. name: {}, vendor: {}, product: {}, interfaceCount: {}",
                    usbDevice.getDeviceName(), usbDevice.getVendorId(), usbDevice.getProductId(),
                    interfaceCount);

            for (int j = 0; j < interfaceCount; j++) {
                UsbInterface usbInterface = deviceInfo.getDeviceInterfaces().get(j);
                logger.info("Interface {}. class: {}, subClass: {}, protocol: {}",
                        j, usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(), usbInterface.getInterfaceProtocol());
            }
            if (deviceInfo.isPaxDevice()) {
                paxDeviceInfo = deviceInfo;
                logger.info("PAX device found at index {}", i);
                break;
            }
        }
        if (paxDeviceInfo == null) {
            pr.reject("PAX payment terminal not attached");
            return pr;
        }

        // Binds the host to the chosen device; the connect call on the worker thread relies on
        // this binding.
        usbHost.setUsbDevice(paxDeviceInfo.getDevice(), null, 0);

        // Connect, send and receive block, so they run on a separate thread; the outer try/finally
        // makes disconnectQuietly run on every exit, including each early return after a reject.
        new Thread(() -> {
            try {
            try {
                usbHost.connect();
                usbHost.connect();


                logger.info("Connected to PAX device");
            } catch (CommException e) {
                logger.info("Failed to connect to PAX device. {}", e.getLocalizedMessage(), e);
                pr.reject("Failed to connect to the PAX device");
                return;
            }
            // If the dialog was closed while connecting, no sale command is sent at all.
            if (PosHelper.isActivityGone(this)) {
                pr.reject("Activity destroyed");
                return;
            }
            try {
                // Current time in milliseconds as decimal text, so two attempts started in
                // different milliseconds get different references.
                ecrRef = String.valueOf(System.currentTimeMillis());

                JSONObject dataJson = new JSONObject();
                // Amount is sent as a whole number of cents rounded to the nearest cent, so 12.50
                // becomes "1250".
                dataJson.put("amt", String.valueOf(Math.round(paymentAmount * 100)));
                dataJson.put("detail", "Y");
                dataJson.put("ecrRef", ecrRef);

                JSONObject outerJson = new JSONObject();
                // The checksum is the SHA-256 hex of dataJson.toString() taken at this point, so
                // any field added to dataJson after this line would not be covered by it.
                outerJson.put("checksum", PosHelper.sha256Hex(dataJson.toString()));
                outerJson.put("data", dataJson);
                outerJson.put("dataType", "sale");

                // A trailing newline ends the message; replies are split the same way, one JSON
                // object per line, in parseSaleResponse.
                String message = outerJson + "\n";
                usbHost.send(message.getBytes());
                logger.info("Payment command sent to the PAX device: {}", message);
            } catch (CommException | JSONException e) {
                logger.info("Failed to send sale command to PAX device. {}", e.getLocalizedMessage(), e);
                pr.reject("Failed to communicate with the PAX device. Please make sure that the Global Payments app is open in the PAX terminal, and ECR type is set to USB in terminal settings.");
                return;
            }

            // Poll the terminal until a matching sale response arrives or the activity is gone
            while (true) {
                // Besides a matching reply or a receive error, this check is the only way out of
                // the loop. Each recv waits up to 2000 ms, so a closed dialog stops polling within
                // about one timeout.
                if (PosHelper.isActivityGone(this)) {
                    pr.reject("Activity destroyed");
                    return;
                }
                try {
                    usbHost.setRecvTimeout(2000);
                    byte[] receivedBytes = usbHost.recv(2000);

                    // An empty result means nothing arrived within the timeout; it is only logged
                    // and the loop polls again.
                    String receivedMessage = new String(receivedBytes);

                    logger.info("Response received from the PAX device: {}", receivedMessage.isEmpty() ? "<empty>" : receivedMessage);

                    if (!receivedMessage.isEmpty()) {
                        // One read may hold several lines; a null result means none of them was
                        // the awaited sale reply, and polling goes on.
                        JSONObject data = parseSaleResponse(receivedMessage);

                        if (data != null) {
                            pr.resolve(data);
                            return;
                        }
                    }
                } catch (CommException e) {
                    // Any receive error ends this attempt; the user can then retry, which
                    // reconnects from scratch.
                    logger.warn("Failed to receive response from the PAX device. {}", e.getLocalizedMessage(), e);
                    pr.reject("Failed to communicate with the PAX device");
                    return;
                }
            }
            } finally {
                disconnectQuietly(usbHost);
            }
        }).start();

        return pr;
    }

    /**
     * Logs and swallows any exception, so cleanup in the worker's finally block never throws out
     * of the thread.
     */
    private void disconnectQuietly(ICommUsbHost usbHost) {
        try {
            usbHost.disconnect();
        } catch (Exception e) {
            logger.info("Failed to disconnect from PAX device. {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Options come from the R.array.cardTypes resource; PosHelper.setupDropdownField then
     * configures how the field behaves as a dropdown.
     */
    private void setupCardTypeDropdown() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cardTypes,
                android.R.layout.simple_spinner_dropdown_item);
        cardTypeText.setAdapter(adapter);

        PosHelper.setupDropdownField(cardTypeText);
    }

    /**
     * The extra key must match the one read in onCreate, or the amount falls back to 0.0.
     */
    public static Intent newIntent(Context context, double paymentAmount) {
        Intent intent = new Intent(context, PaxTerminalPaymentProcessorActivity.class);
        intent.putExtra("PAYMENT_AMOUNT", paymentAmount);
        return intent;
    }

    /**
     * Returns the data object of the first line that is a sale reply for the current ecrRef and is
     * neither a timeout nor status P, or null when no line qualifies. Lines that are not JSON,
     * that lack dataType or data, or that have another dataType are skipped. Example with ecrRef
     * "123": a line whose data is {"ecrRef":"123","status":"P"} is skipped and polling continues,
     * while the same line with status "A" is returned.
     */
    private JSONObject parseSaleResponse(String responseFromTerminal) {
        Scanner scanner = new Scanner(responseFromTerminal);

        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(line);
            } catch (Exception e) {
                logger.warn("Failed to parse json from {}. Error: {}", line, e.getLocalizedMessage(), e);
                continue;
            }
            try {
                String dataType = jsonObject.getString("dataType");
                if ("sale".equals(dataType)) {
                    JSONObject dataJson = jsonObject.getJSONObject("data");
                    // Reading through isNull turns absent or JSON-null fields into Java null
                    // instead of throwing, and the comparisons below rely on that.
                    String rspText = dataJson.isNull("rspText") ? null : dataJson.getString("rspText");
                    String status = dataJson.isNull("status") ? null : dataJson.getString("status");
                    String receivedEcrRef = dataJson.isNull("ecrRef") ? null : dataJson.getString("ecrRef");

                    // A reply with no ecrRef gives null here, so the equals check fails and the
                    // line is skipped rather than accepted.
                    if (!ecrRef.equals(receivedEcrRef) || "timeout".equalsIgnoreCase(rspText) || "P".equals(status)) {
                        logger.info("Skipping message. receivedEcrRef: {}, expected ecrRef: {}, rspText: {}, status: {}", receivedEcrRef, ecrRef, rspText, status);
                        continue;
                    }
                    return dataJson;
                }
            } catch (Exception e) {
                logger.warn("Unexpected json structure. {}. Error: {}", line, e.getLocalizedMessage(), e);
                continue;
            }
        }
        return null;
    }

    private void onSubmitClicked(View view) {
        submitPaymentDetails();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    private void onCancelConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        logger.info("PAX payment processing dialog cancelled");
        finish();
    }

    /**
     * A visible spinner means an attempt is running, so the user must confirm first. Closing only
     * finishes the activity; the worker thread notices through isActivityGone at its next check.
     */
    private void onCancelClicked(View view) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            PosHelper.showBuilderDialogSafely(new AlertDialog.Builder(this, R.style.CustomAlertDialog)
                    .setTitle(R.string.confirm_action)
                    .setMessage("Are you sure you want to cancel processing the payment?")
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> onCancelConfirmed(dialog, which))
                    .setNegativeButton(android.R.string.no, null));
        } else {
            logger.info("PAX payment processing dialog cancelled");
            finish();
        }
    }

    /**
     * Starts a fresh attempt with a new USB host and a new ecrRef.
     */
    private void onRetryClicked(View view) {
        logger.info("Retrying PAX payment processing");
        startPayment();
    }

    /**
     * Swaps the error controls for the manual-entry fields and the OK button, whose click goes to
     * submitPaymentDetails.
     */
    private void onManualClicked(View view) {
        logger.info("PAX payment processing - manual button clicked");

        manualButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        errorMessageText.setVisibility(View.GONE);

        cardExtraLayout.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        manualPaymentPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Each field is read on its own, so one bad value does not block the others. An absent or null
     * field becomes "N/A", and a failing read leaves that extra out of the result.
     */
    private void finishWithResult(JSONObject data) {
        Intent result = new Intent();
        try {
            result.putExtra("CARD_NUMBER", data.isNull("pan") ? "N/A" : data.getString("pan"));
        } catch (Exception e) {
            logger.info("Failed to get card number from the terminal response. {}", e.getLocalizedMessage(), e);
        }
        try {
            result.putExtra("CARD_TYPE", data.isNull("cardType") ? "N/A" : data.getString("cardType"));
        } catch (Exception e) {
            logger.info("Failed to get card type from the terminal response. {}", e.getLocalizedMessage(), e);
        }
        try {
            result.putExtra("PAYMENT_REF", data.isNull("referenceNo") ? "N/A" : data.getString("referenceNo"));
        } catch (Exception e) {
            logger.info("Failed to get payment ref from the terminal response. {}", e.getLocalizedMessage(), e);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Returns null only to fit the callback shape of then. Status "A" shows the check mark and
     * finishes 600 ms later so the mark stays visible. Any other status, such as a decline, shows
     * the terminal's rspText (or "Error occurred" when that is empty) together with the retry and
     * manual buttons.
     */
    private Object onPaymentSuccess(Object response) {
        if (!PosHelper.isActivityGone(this)) {
            progressBar.setVisibility(View.GONE);

            JSONObject data = (JSONObject) response;
            try {
                String status = data.isNull("status") ? null : data.getString("status");
                if ("A".equals(status)) {
                    checkImageView.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(() -> {
                        finishWithResult(data);
                    }, 600);
                } else {
                    String rspText = data.isNull("rspText") ? null : data.getString("rspText");
                    errorMessageText.setText(TextUtils.isEmpty(rspText) ? "Error occurred" : rspText);
                    errorMessageText.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);
                    manualButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                errorMessageText.setText("Invalid response received from the PAX terminal");
            }
        } else {
            logger.info("Process payment successful, but the activity is destroyed.");
        }
        return null;
    }

    /**
     * error is whatever findPaxTerminal passed to reject; anything that is not a String is
     * replaced by the generic retry message.
     */
    private void onPaymentFailure(Object error) {
        logger.warn("Failed processing PAX payment. {}", error);
        if (!PosHelper.isActivityGone(this)) {
            progressBar.setVisibility(View.GONE);

            String errorMessage = error instanceof String ? (String) error : getString(R.string.error_occurred_try_again);
            errorMessageText.setText(errorMessage);

            errorMessageText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            manualButton.setVisibility(View.VISIBLE);
        } else {
            logger.info("Process payment is failed, and the activity is destroyed.");
        }
    }

    /**
     * Both fields are required; an empty one only shows a toast and keeps the dialog open. Unlike
     * finishWithResult, this result carries no CARD_NUMBER.
     */
    private void submitPaymentDetails() {
        String cardType = PosHelper.toStringOrEmpty(cardTypeText.getText());
        String paymentRef = PosHelper.toStringOrEmpty(cardPaymentRefText.getText());

        if (TextUtils.isEmpty(cardType) || TextUtils.isEmpty(paymentRef)) {
            Toast.makeText(this, "Please enter card type and payment ref", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("CARD_TYPE", cardType);
        result.putExtra("PAYMENT_REF", paymentRef);
        setResult(RESULT_OK, result);

        PosHelper.hideKeyboard(this);
        finish();
    }

    /**
     * Resets the dialog to its in-progress state and then launches the attempt; both onCreate and
     * onRetryClicked use it.
     */
    private void startPayment() {
        progressBar.setVisibility(View.VISIBLE);

        errorMessageText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        manualButton.setVisibility(View.GONE);

        findPaxTerminal()
                .then(response -> onPaymentSuccess(response))
                .fail(error -> onPaymentFailure(error));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        PosHelper.logOnCreate(this);

        PosHelper.setOrientation(this, true);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pax_terminal_payment_processor);
        // Together with the empty onBackPressed, this leaves the cancel button as the only way to
        // close the dialog, and that button asks for confirmation while a payment is in progress.
        setFinishOnTouchOutside(false);

        TextView paymentAmountText = findViewById(R.id.paymentAmountText);
        progressBar = findViewById(R.id.progressCircle);
        errorMessageText = findViewById(R.id.errorMessageText);
        Button cancelButton = findViewById(R.id.cancelButton);
        okButton = findViewById(R.id.okButton);
        retryButton = findViewById(R.id.retryButton);
        manualButton = findViewById(R.id.manualButton);
        checkImageView = findViewById(R.id.checkImageView);

        cardExtraLayout = findViewById(R.id.cardExtraLayout);
        cardTypeText = findViewById(R.id.cardTypeText);
        cardPaymentRefText = findViewById(R.id.cardPaymentRefText);
        manualPaymentPrompt = findViewById(R.id.manualPaymentPrompt);

        // With no extra the amount is 0.0, which is sent as "0" cents.
        paymentAmount = getIntent().getDoubleExtra("PAYMENT_AMOUNT", 0.0);
        paymentAmountText.setText(PosHelper.formatPrice(paymentAmount));

        setupCardTypeDropdown();

        okButton.setOnClickListener(v -> onSubmitClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
        retryButton.setOnClickListener(v -> onRetryClicked(v));
        manualButton.setOnClickListener(v -> onManualClicked(v));

        // Tints the approval check mark, which stays hidden until onPaymentSuccess sees status
        // "A".
        checkImageView.setColorFilter(getResources().getColor(R.color.receipt_button_background));

        startPayment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PosHelper.logOnDestroy(this);
    }

    /**
     * Deliberately empty, so a back press neither closes the dialog nor abandons a running
     * payment.
     */
    @Override
    public void onBackPressed() {

    }
}
