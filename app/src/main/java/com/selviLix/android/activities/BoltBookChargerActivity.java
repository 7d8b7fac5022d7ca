/*
 * Lets a user book a charger named by a uid from the launching intent, choose a duration, apply a
 * coupon and pay, then hands the booking to BoltChargerControlActivity. Startup is a chain of
 * network calls: loadCharger fetches the charger, ChargerByIdCallback and ChargerReadyRunnable
 * store it, and fetchMyChargers loads the user's own charger uids. Only then does bindViews wire
 * the screen, because every fee calculation reads both charger and ownedChargerUids. Owned,
 * PUBLIC_FREE and zero-total bookings are created ACTIVE at once. With cashfree, a PENDING_PAYMENT
 * booking is created first and updated after the payment result; with a UPI app, the booking is
 * created only after a successful transaction.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.jsonStructures.Charger;
import com.selviLix.android.data.Coupon;
import com.selviLix.android.jsonStructures.Pricing;
import com.selviLix.android.data.SubscriptionOffers;
import com.selviLix.android.data.User;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;
import com.selviLix.android.utilities.general.PrefUtils;
import com.cashfree.pg.CFPaymentService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.shreyaspatil.easyupipayment.EasyUpiPayment;
import com.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import com.shreyaspatil.easyupipayment.model.PaymentApp;
import com.shreyaspatil.easyupipayment.model.TransactionDetails;
import com.shreyaspatil.easyupipayment.model.TransactionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.joda.time.DateTime;

import timber.log.Timber;

public class BoltBookChargerActivity extends BoltBaseActivity implements PaymentStatusListener {
    /**
     * Intent extra key under which openChargerControl passes the booking JSON string to
     * BoltChargerControlActivity.
     */
    public static final String BOOKING_OBJECT_ARG_KEY = "bookingObjectArgKey";
    /**
     * Read from the charger_uid_key extra in onCreate, which finishes the activity when it is
     * absent or empty.
     */
    private String chargerUid;
    /**
     * Set by ChargerReadyRunnable once the server reports the charger AVAILABLE; bindViews and
     * every fee method read it, so none of them may run before that.
     */
    Charger charger;
    private Button plusButton, minusButton, timeValueButton, payUsingUpiButton;
    private TextView amountDueTextView;
    private TextView chargingFeeTextView;
    private TextView networkFeeTextView;
    private TextView couponDiscountTextView;
    private TextView subscriptionDiscountTextView;
    /**
     * Coupon returned by BoltApplyCouponActivity, or null; it drives the coupon discount and
     * decides what a tap on the coupon row or its icon does.
     */
    private Coupon appliedCoupon;
    private LinearLayout couponDetailLayout;
    private ImageView couponApplyRemoveImageView;
    /**
     * Selected booking length in minutes; bindViews resets it to 90 and the plus and minus buttons
     * move it in 15-minute steps between 15 and 720.
     */
    private int durationMinutes;
    private EasyUpiPayment upiPayment;
    private ProgressDialog progressDialog;
    /**
     * Booking parsed by BookingResponseRunnable; onActivityResult reads its id to update the
     * PENDING_PAYMENT booking after cashfree returns, so that path needs it set first.
     */
    Booking booking;
    /**
     * Request codes that tell onActivityResult whether a result comes from the phone/email entry
     * screen or the coupon picker; cashfree results arrive under CFPaymentService.REQ_CODE
     * instead.
     */
    private final int enterPhoneRequestCode = 1002;
    private final int couponRequestCode = 2004;
    private final String activeStatus = "ACTIVE";
    private final String pendingPaymentStatus = "PENDING_PAYMENT";
    private final String txStatusKey = "txStatus";
    private final String successStatus = "SUCCESS";
    private final String terminatedFailedPaymentStatus = "TERMINATED_FAILED_PAYMENT";
    /**
     * Joins a short payment label and the raw payment details inside the remarks sent with a
     * booking.
     */
    private final String remarkSeparator = "<RD>";
    /**
     * Credits amount last computed by calculateSubscriptionDiscount for a CREDITS offer;
     * createBooking sends it as creditsUsed, and it stays 0 when no such offer applies.
     */
    private float creditsUsed=0;
    private final String availableStatus = "AVAILABLE";
    private final String inUseStatus = "INUSE";

    /**
     * Uids of chargers the user owns, filled by MyChargersCallback; a booking on any of these
     * costs nothing and skips payment.
     */
    HashSet<String> ownedChargerUids;

    /**
     * Requests the charger by uid using the stored bearer token. It returns without a request, and
     * so the views are never bound, when the uid or token is missing. The dialog shown here stays
     * up through fetchMyChargers until MyChargersCallback hides it.
     */
    private void loadCharger(String chargerUid) {
        if (chargerUid == null || chargerUid.isEmpty()) return;
        SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String token = preferences.getString("user_token_key", null);
        if (token == null) return;
        showProgressDialog();
        String token_bearer = "Bearer" + " " + token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getChargerById(chargerUid, BoltSDK.getInstance().getApiKey(), token_bearer)
                .enqueue(new ChargerByIdCallback(this));
    }

    /**
     * Package-private so RefreshMyChargersRunnable can call it; MyChargersCallback fills
     * ownedChargerUids from the reply and then triggers bindViews.
     */
    void fetchMyChargers() {
        SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String token = preferences.getString("user_token_key", null);
        if (token == null) return;
        // showProgressDialog returns early while the dialog from loadCharger is still showing, so
        // no second dialog appears.
        showProgressDialog();
        String token_bearer = "Bearer" + " " + token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getMyChargers(BoltSDK.getInstance().getApiKey(), token_bearer)
                .enqueue(new MyChargersCallback(this));
    }

    /**
     * Looks up the views, shows the first bill and wires all click handlers. It runs from
     * SetupViewsRunnable, after both charger and ownedChargerUids have been set.
     */
    void bindViews() {
        // Each screen load starts at 90 minutes, which formatDuration shows as 1 with the
        // single-hour string and 30 with the plural-minute string.
        durationMinutes = 90;
        plusButton = findViewById(R.id.bolt_book_charger_plus_button);
        minusButton = findViewById(R.id.bolt_book_charger_minus_button);
        timeValueButton = findViewById(R.id.bolt_book_charger_time_value_button);
        payUsingUpiButton = findViewById(R.id.bolt_book_charger_pay_using_upi_button);
        amountDueTextView = findViewById(R.id.bolt_book_charger_amount_due_text_view);
        chargingFeeTextView = findViewById(R.id.bolt_book_charger_charging_fee_text_view);
        networkFeeTextView = findViewById(R.id.bolt_book_charger_network_fee_text_view);
        couponDetailLayout = findViewById(R.id.bolt_book_charger_coupon_detail_linear_layout);
        couponApplyRemoveImageView = findViewById(
                R.id.bolt_book_charger_coupon_apply_remove_image_view);
        couponDiscountTextView = findViewById(R.id.bolt_book_charger_coupon_discount_text_view);
        subscriptionDiscountTextView = findViewById(
                R.id.bolt_book_charger_subscription_discount_text_view);
        // Tapping the row opens the picker only while no coupon is applied, and removal is done by
        // tapping the icon, so an applied coupon must be removed before another can be picked.
        couponDetailLayout.setOnClickListener(view -> {
            if (appliedCoupon == null) {
                openCouponPicker();
            }
        });
        couponApplyRemoveImageView.setOnClickListener(view -> {
            if (appliedCoupon == null) {
                return;
            }
            removeCoupon();
        });
        findViewById(R.id.bolt_book_charger_back_button_image_view).setOnClickListener(view -> finish());
        if (charger != null) {
            amountDueTextView.setText(String.valueOf(calculateTotalPayable()));
            chargingFeeTextView.setText(
                    getString(R.string.rupee) + String.valueOf(calculateChargingFee()));
            // The network fee line shows a tenth of the charging fee rounded down; for example, a
            // fee of 135 shows 13.
            networkFeeTextView.setText(
                    getString(R.string.rupee) + Math.round(Math.floor(calculateChargingFee() * 0.1F)));
            //show subscription layout if needed
            if (charger.getUserSubscription() != null) {
                findViewById(R.id.bolt_book_charger_subscription_discount_amount_layout).setVisibility(
                        View.VISIBLE);
                subscriptionDiscountTextView.setText("-" + getString(R.string.rupee) + calculateSubscriptionDiscount(calculateChargingFee()));
            }
            //show charger and station details
            String dummyUpiId =
                    charger.getUpi() == null ? "" : charger.getUpi().trim();
            ((TextView) findViewById(R.id.bolt_book_charger_recipient_upi_id_text_view)).setText(
                    dummyUpiId);
            String contactName = charger.getContactName() == null ? "" : charger.getContactName().trim();
            ((TextView) findViewById(R.id.bolt_book_charger_recipient_name_text_view)).setText(
                    contactName);
            String mStationName = charger.getStationName() == null ? "" : charger.getStationName().trim();
            ((TextView) findViewById(R.id.bolt_book_charger_station_name_value_text_view)).setText(
                    mStationName);
            String address = charger.getAddress() == null ? "" : charger.getAddress().trim();
            ((TextView) findViewById(R.id.bolt_book_charger_station_address_value_text_view)).setText(
                    address);
            String ownerName = charger.getContactName() == null ? "" : charger.getContactName().trim();
            ((TextView) findViewById(R.id.bolt_book_charger_owner_name_value_text_view)).setText(
                    ownerName);
            // ACTION_DIAL opens the dialer with the owner's number filled in rather than placing
            // the call, so no call permission is involved.
            findViewById(R.id.bolt_book_charger_call_owner_image_view).setOnClickListener(v -> {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                String contact = charger.getContact() == null ? "" : charger.getContact().trim();
                callIntent.setData(Uri.parse("tel:" + contact));
                startActivity(callIntent);
            });
        } else {
            amountDueTextView.setText(String.valueOf(durationMinutes));
            chargingFeeTextView.setText(getString(R.string.rupee) + String.valueOf(durationMinutes));
            networkFeeTextView.setText(
                    getString(R.string.rupee) + Math.round(Math.floor(durationMinutes * 0.1F)));
        }
        timeValueButton.setText(formatDuration(durationMinutes));
        plusButton.setOnClickListener(view -> {
            // Caps the duration at 720 minutes; at 720 a tap leaves it unchanged but still redraws
            // the bill.
            if (durationMinutes + 15 <= 720) {
                durationMinutes = durationMinutes + 15;
            }
            refreshBillDisplay();
        });
        minusButton.setOnClickListener(view -> {
            // Keeps at least 15 minutes; at 15 a tap changes nothing.
            if (durationMinutes - 15 >= 15) {
                durationMinutes = durationMinutes - 15;
            }
            refreshBillDisplay();
        });
        //handle owned or free charger (no payment)
        if (ownedChargerUids.contains(charger.getUID()) || (charger.getUsageType() != null
                && charger.getUsageType().equals("PUBLIC_FREE"))) {
            // Uses the same owner or PUBLIC_FREE test as startBooking and the fee methods, so the
            // button label, the hidden bill and the zero fee agree.
            payUsingUpiButton.setText(getString(R.string.start_charging));
            findViewById(R.id.bolt_book_charger_bill_details_layout).setVisibility(View.GONE);
            findViewById(R.id.bolt_book_charger_apply_coupon_card_view).setVisibility(View.GONE);
        }

        //handle cashfree mode: no UPI id required
        if (charger.getPaymentMethod() != null) {
            // A non-null payment method sends processPayment down the cashfree path, so the
            // recipient UPI id is hidden; INVISIBLE keeps its space in the layout.
            findViewById(R.id.bolt_book_charger_recipient_upi_id_heading_text_view).setVisibility(
                    View.INVISIBLE);
            findViewById(R.id.bolt_book_charger_recipient_upi_id_text_view).setVisibility(View.INVISIBLE);
        }
        // startBooking decides at tap time between direct booking and payment, using the duration
        // and coupon in effect at that moment.
        payUsingUpiButton.setOnClickListener(view -> {
            startBooking();
        });
    }

    /**
     * Recomputes every bill line from durationMinutes, appliedCoupon and the subscription after
     * any change. Each call also refreshes creditsUsed through calculateSubscriptionDiscount.
     */
    private void refreshBillDisplay() {
        timeValueButton.setText(formatDuration(durationMinutes));
        amountDueTextView.setText(String.valueOf(calculateTotalPayable()));
        chargingFeeTextView.setText(
                getString(R.string.rupee) + String.valueOf(calculateChargingFee()));
        networkFeeTextView.setText(
                getString(R.string.rupee) + Math.round(Math.floor(calculateChargingFee() * 0.1F)));
        // The coupon row switches between the applied state (close icon, coupon name, visible
        // discount line) and the apply prompt (next icon, invisible discount line).
        if (appliedCoupon != null) {
            findViewById(R.id.bolt_book_charger_coupon_discount_amount_layout).setVisibility(
                    View.VISIBLE);
            couponDiscountTextView.setText("-" + getString(R.string.rupee) + calculateCouponDiscount(
                    (float) calculateChargingFee()));
            couponApplyRemoveImageView.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_close_circle_bg));
            ((TextView) findViewById(R.id.bolt_book_charger_coupon_name_text_view)).setText(
                    appliedCoupon.getName());
            findViewById(R.id.bolt_book_charger_coupon_applied_text_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.bolt_book_charger_coupon_discount_amount_layout).setVisibility(
                    View.INVISIBLE);
            couponApplyRemoveImageView.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_next));
            ((TextView) findViewById(R.id.bolt_book_charger_coupon_name_text_view)).setText(
                    getString(R.string.apply_coupon));
            findViewById(R.id.bolt_book_charger_coupon_applied_text_view).setVisibility(View.GONE);
        }
        //show subscription layout if needed
        if (charger.getUserSubscription() != null) {
            findViewById(R.id.bolt_book_charger_subscription_discount_amount_layout).setVisibility(
                    View.VISIBLE);
            subscriptionDiscountTextView.setText("-" + getString(R.string.rupee) + calculateSubscriptionDiscount(calculateChargingFee()));
        } else {
            findViewById(R.id.bolt_book_charger_subscription_discount_amount_layout).setVisibility(
                    View.GONE);
        }
    }

    /**
     * Clearing the field and redrawing is all that removal needs, because every amount is derived
     * on demand from the current state.
     */
    private void removeCoupon() {
        appliedCoupon = null;
        refreshBillDisplay();
    }

    /**
     * Redraws only when a coupon is set; onActivityResult calls it right after storing the picked
     * coupon.
     */
    private void refreshCouponSummary() {
        if (appliedCoupon == null) return;
        refreshBillDisplay();
    }

    /**
     * The picked coupon comes back as JSON under coupon_json_key in onActivityResult, with
     * couponRequestCode.
     */
    private void openCouponPicker() {
        Intent intent = new Intent(BoltBookChargerActivity.this, BoltApplyCouponActivity.class);
        startActivityForResult(intent, couponRequestCode);
    }

    /**
     * Chooses the booking route in priority order: owner, PUBLIC_FREE charger, zero total after
     * discounts, then paid. For example, a fee of 100 with a coupon worth 100 gives a total of 0,
     * which books ACTIVE without payment.
     */
    private void startBooking() {
        if (ownedChargerUids.contains(charger.getUID())) {
            createBooking("Booked by owner", "ACTIVE");
        } else if (charger.getUsageType() != null && charger.getUsageType().equals("PUBLIC_FREE")) {
            createBooking("PUBLIC_FREE charger booking", "ACTIVE");
        } else if (calculateTotalPayable() == 0) {
            createBooking("FREE charge using coupon or discount", "ACTIVE");
        } else {
            processPayment();
        }
    }

    /**
     * Cashfree wins whenever a payment method is set, even if a UPI id also exists. UPI needs a
     * non-empty id, and with neither option the user is told that no payment option exists.
     */
    private void processPayment() {
        if (charger.getPaymentMethod() != null) {
            startCashfreePayment();
        } else if (charger.getUpi() != null && !charger.getUpi().isEmpty()) {
            startUpiPayment();
        } else {
            showNoPaymentOption();
        }
    }

    /**
     * Cashfree needs a server order first. The reply to the PENDING_PAYMENT booking carries the
     * cftoken and vendor split, and the booking id serves as the order id for
     * proceedToCashfreePayment.
     */
    private void startCashfreePayment() {
        createPendingPaymentBooking();
    }

    private void createPendingPaymentBooking() {
        createBooking("initiating cashFree pending payment booking", pendingPaymentStatus);
    }

    /**
     * Called from BookingResponseRunnable and again after the contact screen. Phone and email come
     * from the stored user object, falling back to the transient preference keys. If either is
     * still missing, the contact screen opens carrying the order data so the payment can be
     * resumed.
     */
    void proceedToCashfreePayment(String cftoken, String orderId, String vendorSplit) {
        User user = PrefUtils.getInstance(this.getApplicationContext()).getUserObjectFromPrefs();
        String userPhone = user.getPhone();
        String userEmail = user.getEmail();
        if (userPhone == null || userPhone.isEmpty()) {
            SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
            userPhone = preferences.getString("user_payment_transient_phone_key", null);
        }
        if (userEmail == null || userEmail.isEmpty()) {
            SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
            userEmail = preferences.getString("user_payment_transient_email_key", null);
        }
        if (userPhone == null || userPhone.isEmpty() || userEmail == null || userEmail.isEmpty()) {
            requestPaymentContactDetails(cftoken, orderId, vendorSplit);
        } else {
            doCashfreePayment(cftoken, orderId, vendorSplit, userPhone, userEmail);
        }
    }

    /**
     * Builds the cashfree parameter map and launches its payment screen; the result comes back
     * through onActivityResult under CFPaymentService.REQ_CODE.
     */
    private void doCashfreePayment(String cftoken, String orderId, String vendorSplit,
                                   String userPhone, String userEmail) {
        Map<String, String> params = new HashMap<>();
        // Removes the first +91 occurrence, so a number stored with the country prefix is sent as
        // the local number only.
        String cfPhone = userPhone.replaceFirst("\\+91", "");
        // The amount is recomputed from the current duration and discounts; a total of 60 is sent
        // as the string 60.0.
        float orderAmount = 1.0f * calculateTotalPayable();
        params.put("appId", getString(R.string.cf_app_id));
        params.put("orderId", orderId);
        params.put("orderCurrency", "INR");
        params.put("orderAmount", String.valueOf(orderAmount));
        params.put("customerPhone", cfPhone);
        params.put("customerEmail", userEmail);
        params.put("vendorSplit", vendorSplit);
        CFPaymentService.getCFPaymentServiceInstance().doPayment(BoltBookChargerActivity.this, params,
                cftoken, getString(R.string.cf_stage));
    }

    /**
     * Passes the cftoken, order id and vendor split through the intent; onActivityResult reads
     * them back under the same keys when this screen returns RESULT_OK.
     */
    private void requestPaymentContactDetails(String cftoken, String orderId, String vendorSplit) {
        Intent intent = new Intent(BoltBookChargerActivity.this,
                BoltEnterUserPhoneEmailForPaymentActivity.class);
        intent.putExtra("cftokenKey", cftoken);
        intent.putExtra("orderIdKey", orderId);
        intent.putExtra("vendorSplitKey", vendorSplit);
        startActivityForResult(intent, enterPhoneRequestCode);
    }

    /**
     * Checks the payee details, picks an installed UPI app and starts the transaction; the booking
     * is created later, in onTransactionCompleted, only after a SUCCESS status.
     */
    private void startUpiPayment() {
        String payeeUpiId = charger.getUpi();
        String payeeName = charger.getContactName();
        // Both ids embed the current time in milliseconds, read by two separate calls.
        String transactionId = "acme-txid-" + String.valueOf(System.currentTimeMillis());
        String transactionRefId = "acme-reftxid-" + String.valueOf(System.currentTimeMillis());
        String description = "BOLT booking payment";
        float orderAmount = 1.0f * calculateTotalPayable();
        String amount = String.valueOf(orderAmount);
        //validate upi details
        if (payeeUpiId.isEmpty()) {
            Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.payee_upi_not_found));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        if (payeeName == null || payeeName.isEmpty()) {
            Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.payee_name_not_found));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        if (amount.isEmpty()) {
            Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.unable_to_fetch_amount_to_be_paid));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }

        //choose upi app: PhonePe if installed, otherwise GPay; if neither is installed ask to install one
        String googlePayPackageName = "com.google.android.apps.nbu.paisa.user";
        String phonePePackageName = "com.phonepe.app";
        boolean isGooglePayInstalled = isAppInstalled(googlePayPackageName);
        boolean isPhonePeInstalled = isAppInstalled(phonePePackageName);
        if (!isGooglePayInstalled && !isPhonePeInstalled) {
            Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.install_googlepay_phonepe));
            bundle.putInt("error_status", 2);
            intent.putExtras(bundle);
            startActivity(intent);
            return;
        }
        // Defaults to GOOGLE_PAY and switches to PHONE_PE whenever that package is installed, so
        // with both installed PHONE_PE is used.
        PaymentApp payWith = PaymentApp.GOOGLE_PAY;
        if (isPhonePeInstalled) {
            payWith = PaymentApp.PHONE_PE;
        }

        try {
            // Build the payment with the chosen app, payee vpa and name,
            // transaction ids, description and amount.
            EasyUpiPayment.Builder builder = new EasyUpiPayment.Builder(this);
            upiPayment = builder.with(payWith).setPayeeVpa(payeeUpiId).setPayeeName(payeeName)
                    .setTransactionId(transactionId)
                    .setTransactionRefId(transactionRefId).setDescription(description).setAmount(amount)
                    .build();
            // Register Listener for Events.
            upiPayment.setPaymentStatusListener(this);
            // The dialog stays up until onTransactionCompleted or onTransactionCancelled hides it.
            showProgressDialog();
            // Start payment / transaction.
            upiPayment.startPayment();
        } catch (Exception e) {
            // Any failure while building or starting the payment is reported as invalid payee UPI
            // details, and the dialog is cleared.
            Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("error_text_message", getString(R.string.invalid_payee_upi_details));
            bundle.putInt("error_status", 2);
            bundle.putInt("error_message_show_time", 3000);
            intent.putExtras(bundle);
            startActivity(intent);
            hideProgressDialog();
        }
    }

    /**
     * Posts a booking for the current charger with the given status, and does nothing at all
     * without a token or a charger. BookingCallback handles the reply: ACTIVE bookings go to
     * charger control and PENDING_PAYMENT bookings go to cashfree.
     */
    private void createBooking(String remarks, String bookingStatus) {
        SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String token = preferences.getString("user_token_key", null);
        if (token == null || charger == null) return;
        showProgressDialog();
        String token_bearer = "Bearer" + " " + token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        //booking starts now and lasts for the selected duration
        DateTime startDateTimeObject = new DateTime();
        // The window starts now and spans the selected duration; for example, 90 minutes from
        // 10:00 ends at 11:30. Joda's toString writes both times in ISO-8601 form with the local
        // offset.
        DateTime endDateTimeObject = startDateTimeObject.plusMinutes(durationMinutes);
        // Get the string representation of date-time in local timezone
        String startTime = startDateTimeObject.toString();
        String endTime = endDateTimeObject.toString();

        JsonObject jsonObjectBody = new JsonObject();
        jsonObjectBody.addProperty("stage", getString(R.string.cf_stage));
        jsonObjectBody.addProperty("amount", calculateTotalPayable());
        // amountPaid is sent only for ACTIVE bookings; a PENDING_PAYMENT booking gets it later
        // through updateBookingStatus.
        if (bookingStatus.equals(activeStatus)) {
            jsonObjectBody.addProperty("amountPaid", calculateTotalPayable()); //order amount/total payable
        }
        jsonObjectBody.addProperty("remarks", remarks);
        jsonObjectBody.addProperty("startTime", startTime);
        jsonObjectBody.addProperty("endTime", endTime);
        // calculateTotalPayable was called above, which refreshes creditsUsed, so the value sent
        // matches the current duration.
        jsonObjectBody.addProperty("creditsUsed",creditsUsed);
        jsonObjectBody.addProperty("status", bookingStatus); //ACTIVE: direct upi or no payment, PENDING_PAYMENT: cashfree
        //populate applied coupon info - if not then ignore this attribute
        if (appliedCoupon != null) {
            jsonObjectBody.addProperty("coupon", appliedCoupon.getId());
        }
        String requestFields = new Gson().toJson(jsonObjectBody);
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json"), requestFields);
        apiInterface.bookCharger(charger.getUID(), BoltSDK.getInstance().getApiKey(), token_bearer,
                body).enqueue(new BookingCallback(this));
    }

    /**
     * Updates an existing booking after the cashfree result. amount carries the charging fee
     * before discounts and amountPaid the discounted total, both recomputed from the current
     * screen state. UpdateBookingCallback handles the reply.
     */
    private void updateBookingStatus(String bookingId, String bookingStatus, String remarks) {
        SharedPreferences preferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String token = preferences.getString("user_token_key", null);
        if (token == null) return;
        JsonObject jsonObjectBody = new JsonObject();
        jsonObjectBody.addProperty("amount", calculateChargingFee());
        jsonObjectBody.addProperty("amountPaid", calculateTotalPayable());
        jsonObjectBody.addProperty("status", bookingStatus);
        jsonObjectBody.addProperty("remarks", remarks);
        //populate applied coupon info - if not then ignore this attribute
        if (appliedCoupon != null) {
            jsonObjectBody.addProperty("coupon", appliedCoupon.getId());
        }
        String requestFields = new Gson().toJson(jsonObjectBody);
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json"), requestFields);
        String token_bearer = "Bearer" + " " + token;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.updateBooking(bookingId, BoltSDK.getInstance().getApiKey(), token_bearer, body)
                .enqueue(new UpdateBookingCallback(this));
    }

    /**
     * Runs on the UI thread because the network callbacks call it. Finishing here removes the
     * booking screen, so navigating back from charger control does not return to it.
     */
    void openChargerControl(String bookingInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BoltBookChargerActivity.this, BoltChargerControlActivity.class);
                intent.putExtra(BOOKING_OBJECT_ARG_KEY, bookingInfo);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Fee in whole units from the first pricing entry: hours times unit cost, raised to the base
     * amount when lower, then set to 0 for owned or PUBLIC_FREE chargers. For example, 90 minutes
     * at unit cost 60 gives 90; with a base amount of 100 the fee becomes 100. It returns 0 when
     * there is no pricing.
     */
    private int calculateChargingFee() {
        if (charger.getPricing() == null) return 0;
        Pricing customerPricing = charger.getPricing().get(0);
        float timeCharge = durationMinutes / 60.0f * customerPricing.getUnitCost();
        float totalCharge = Math.max(timeCharge, customerPricing.getBaseAmount());
        if (ownedChargerUids.contains(charger.getUID()) || (charger.getUsageType() != null
                && charger.getUsageType().equals("PUBLIC_FREE"))) {
            totalCharge = 0;
        }
        return Math.round(totalCharge);
    }

    /**
     * Charging fee minus the coupon and subscription discounts, each computed from the same fee,
     * then rounded and floored at 0. For example, a fee of 200 with a coupon of 15 and a 25%
     * subscription discount of 50 gives 135; discounts larger than the fee give 0.
     */
    private int calculateTotalPayable() {
        if (ownedChargerUids.contains(charger.getUID()) || (charger.getUsageType() != null
                && charger.getUsageType().equals("PUBLIC_FREE"))) {
            return 0;
        }
        int finalCharge = Math.round(calculateChargingFee()
                - calculateCouponDiscount(calculateChargingFee()) - calculateSubscriptionDiscount(
                        calculateChargingFee()));
        finalCharge = Math.max(0, finalCharge);
        return finalCharge;
    }

    /**
     * A coupon may carry a percentage, a capped amount or both. A missing part is set to
     * Integer.MAX_VALUE so Math.min picks the other, and with neither the discount stays 0. For
     * example, on 200 with 10% and an amount of 15, the percentage gives 20 and the result is 15.
     */
    private float calculateCouponDiscount(float totalCharge) {
        float coupDiscPercent = 0, coupDiscAmount = 0;
        float discount = 0;
        if (appliedCoupon != null) {
            if (appliedCoupon.getDiscountPercent() > 0) {
                coupDiscPercent = (totalCharge * appliedCoupon.getDiscountPercent()) * 0.01f;
            } else {
                coupDiscPercent = Integer.MAX_VALUE;
            }
            if (appliedCoupon.getDiscountAmount() > 0) {
                coupDiscAmount = appliedCoupon.getDiscountAmount();
            } else {
                coupDiscAmount = Integer.MAX_VALUE;
            }
            if (coupDiscPercent < Integer.MAX_VALUE || coupDiscAmount < Integer.MAX_VALUE) {
                discount = Math.min(coupDiscPercent, coupDiscAmount);
            }
        }
        // The discount never exceeds the charge and is rounded to two decimals; for example,
        // 12.3456 becomes 12.35.
        discount = Math.min(discount, totalCharge);
        discount = (float) (Math.round(discount * 100.0) / 100.0); //round to two decimal places
        return discount;
    }

    /**
     * Only the first offer of the user's subscription policy counts. DISCOUNT takes a percentage
     * of the charge, capped at the charge; for example, 25 on 200 gives 50. CREDITS covers the
     * whole charge. Other types, or a value of 0 or less, give 0.
     */
    private float calculateSubscriptionDiscount(float totalCharge) {
        float discount = 0;
        if (charger.getUserSubscription() != null) {
            ArrayList<SubscriptionOffers> subscriptionOfferList =
                    charger.getUserSubscription().getSubscriptionPolicy().getOffers();
            if (subscriptionOfferList == null || subscriptionOfferList.size() == 0) return discount;
            SubscriptionOffers subscriptionOffer = subscriptionOfferList.get(0);
            if (subscriptionOffer.getType().equals("DISCOUNT")) {
                if (subscriptionOffer.getValue() > 0) {
                    discount = (totalCharge * subscriptionOffer.getValue()) * 0.01f;
                    discount = Math.min(discount, totalCharge);
                }
            } else if (subscriptionOffer.getType().equals("CREDITS")) {
                //credits cover the whole charge; remember how many were used
                if (subscriptionOffer.getValue() > 0) {
                    discount = Math.min(Integer.MAX_VALUE, totalCharge);
                    // Every call, including display refreshes, overwrites creditsUsed with the
                    // current charge, so the field always reflects the most recent calculation.
                    creditsUsed=discount;
                }
            }
            //round to two places
            discount = (float) (Math.round(discount * 100.0) / 100.0); //round to two decimal places
        }
        return discount;
    }

    /**
     * Renders minutes as hours and minutes with singular or plural strings. The two parts are
     * joined by a space even when one is empty, so 60 ends with a trailing space and 45 starts
     * with a space.
     */
    private String formatDuration(int durationMinutes) {
        String finalDurationStr = "";
        //set hour value
        String hourStr = "";
        int hours = durationMinutes / 60;
        if (hours > 0) {
            hourStr = String.valueOf(hours);
            if (hours > 1) {
                hourStr = hourStr + " " + getString(R.string.hourPlural);
            } else {
                hourStr = hourStr + " " + getString(R.string.hourSingle);
            }
        }
        //set minute value
        String minuteStr = "";
        int minutes = durationMinutes % 60;
        if (minutes > 0) {
            minuteStr = String.valueOf(minutes);
            if (minutes > 1) {
                minuteStr = minuteStr + " " + getString(R.string.minutePlural);
            } else {
                minuteStr = minuteStr + " " + getString(R.string.minuteSingle);
            }
        }
        finalDurationStr = hourStr + " " + minuteStr;
        return finalDurationStr;
    }

    /**
     * Called from onCreate before any layout is set, so it launches the message screen from the
     * application context; onCreate finishes right after.
     */
    private void showInvalidQrError() {
        Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.invalid_qr_code));
        bundle.putInt("error_status", 2);
        bundle.putInt("error_message_show_time", 2000);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Does not finish the activity itself; ChargerByIdCallback calls finish right after it.
     */
    void showChargerUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.charger_not_available));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Network, status and parse failures throughout the booking flow end here: the dialog is
     * dismissed, the message is shown and the booking screen is finished.
     */
    void showServerError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Also dismisses the dialog that onActivityResult shows just before refreshing the coupon
     * summary.
     */
    private void showCouponApplied() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.coupon_applied_succesfully));
                bundle.putInt("error_status", 0);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * A coupon that fails to parse closes the booking screen as well as showing the error.
     */
    private void showCouponError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Leaves the booking screen open, unlike showServerError.
     */
    private void showNoPaymentOption() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.no_payment_option_found));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Uses getPackageInfo as an existence check: NameNotFoundException means the package is not
     * installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;
        try {
            packageManager.getPackageInfo(packageName, 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Posted to the UI thread so background callbacks can call it. A dialog that is already
     * showing is kept, so overlapping calls show only one. The dialog cannot be cancelled and is
     * not shown while the activity is finishing.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) return;
                progressDialog = null;
                progressDialog = new ProgressDialog(BoltBookChargerActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.please_wait));
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Posted to the UI thread; it does nothing when no dialog is showing, so extra calls have no
     * effect.
     */
    void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    /**
     * Without extras or a charger uid, the launch is treated as an invalid QR code and the
     * activity closes before any layout is set. Otherwise the layout is set and loadCharger starts
     * the loading chain.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            showInvalidQrError();
            finish();
            return;
        }
        chargerUid = bundle.getString("charger_uid_key", null);
        if (chargerUid == null || chargerUid.isEmpty()) {
            showInvalidQrError();
            finish();
            return;
        }
        setContentView(R.layout.bolt_book_charger_activity);
        initialiseAnalytics(getApplicationContext());
        loadCharger(chargerUid);
    }

    /**
     * Called by the UPI library when the payment app reports back. Only SUCCESS creates a booking,
     * as ACTIVE, with the transaction details appended to the remarks after the separator. Any
     * other status shows a payment-failed message and creates no booking.
     */
    @Override
    public void onTransactionCompleted(final TransactionDetails transactionDetails) {
        // Transaction Completed
        Timber.d("TransactionDetails" + transactionDetails.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                if (transactionDetails.getTransactionStatus() == TransactionStatus.SUCCESS) {
                    createBooking("direct upi payment" + remarkSeparator + transactionDetails.toString(),
                            "ACTIVE");
                } else {
                    Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("error_text_message", getString(R.string.payment_failed));
                    bundle.putInt("error_status", 2);
                    bundle.putInt("error_message_show_time", 3000);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A cancelled UPI transaction shows the same failure message; no booking has been created on
     * this path yet.
     */
    @Override
    public void onTransactionCancelled() {
        // Transaction Cancelled by the user.
        hideProgressDialog();
        Intent intent = new Intent(BoltBookChargerActivity.this, GenericMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("error_text_message", getString(R.string.payment_failed));
        bundle.putInt("error_status", 2);
        bundle.putInt("error_message_show_time", 3000);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Handles three kinds of result: the cashfree payment, the contact-details screen and the
     * coupon picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CFPaymentService.REQ_CODE) {
            Timber.d("ReqCode : " + CFPaymentService.REQ_CODE);
            Timber.d("API Response : ");
            //log all extras and read the transaction status
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    boolean status = false;
                    // Every string extra is logged. The status ends up true only when the txStatus
                    // extra equals SUCCESS; non-string extras are skipped because getString
                    // returns null for them.
                    for (String key : bundle.keySet()) {
                        if (bundle.getString(key) != null) {
                            Timber.d(key + " : " + bundle.getString(key));
                            if (key.equals(txStatusKey)) {
                                String txStatus = bundle.getString(txStatusKey);
                                if (txStatus != null && txStatus.equals(successStatus) && status == false) {
                                    status = true;
                                } else {
                                    status = false;
                                }
                            }
                        }
                    }
                    // Either outcome updates the PENDING_PAYMENT booking created earlier, found by
                    // booking.getId(): success marks it ACTIVE with the amount paid, anything else
                    // TERMINATED_FAILED_PAYMENT.
                    if (status) {
                        updateBookingStatus(booking.getId(), "ACTIVE",
                                "cashfree payment success" + remarkSeparator + bundle.toString()
                                        + remarkSeparator + "amountPaid=" + calculateTotalPayable());
                    } else {
                        updateBookingStatus(booking.getId(), "TERMINATED_FAILED_PAYMENT",
                                "cashfree payment failed" + remarkSeparator + bundle.toString());
                    }
                } else {
                    // An empty result bundle counts as a failed payment.
                    updateBookingStatus(booking.getId(), "TERMINATED_FAILED_PAYMENT", "bundle null");
                }
            }
        } else if (requestCode == enterPhoneRequestCode) {
            // On RESULT_OK the order data carried through the contact screen is passed back into
            // proceedToCashfreePayment, which re-reads the phone and email.
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    String cftoken = bundle.getString("cftokenKey", null);
                    String orderId = bundle.getString("orderIdKey", null);
                    String vendorSplit = bundle.getString("vendorSplitKey", null);
                    if (cftoken != null && orderId != null && vendorSplit != null) {
                        proceedToCashfreePayment(cftoken, orderId, vendorSplit);
                    }
                }
            }
        } else if (requestCode == couponRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    // The coupon arrives as JSON; the dialog shown before the refresh is dismissed
                    // by showCouponApplied.
                    String couponSerializerString = bundle.getString("coupon_json_key", null);
                    if (couponSerializerString != null && !couponSerializerString.isEmpty()) {
                        try {
                            Coupon coupon =
                                    new Gson().fromJson(couponSerializerString, Coupon.class);
                            appliedCoupon = coupon;
                            showProgressDialog();
                            refreshCouponSummary();
                            showCouponApplied();
                        } catch (Exception e) {
                            showCouponError();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open dialog before destruction so it is not left attached to a destroyed
        // window; on the UI thread, runOnUiThread runs it at once.
        hideProgressDialog();
        super.onDestroy();
    }
}
