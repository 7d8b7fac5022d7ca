/*
 * Shows the user's past rides for a chosen range of days. It loads bookings over the network,
 * keeps those within the range, and fills two summary cards, a chart list and a booking list.
 * fetchBookings hands the request to BookingHistoryCallback, whose BookingHistoryResponseTask
 * keeps ended or terminated bookings in completedBookings and then calls showBookings or one of
 * the two message screens on the UI thread. allowedDates, bookingDates, bookings and
 * completedBookings persist across loads, and the filter dialog clears all four before each
 * refetch. The expense and count cards redraw the chart from the bookings field.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.adapters.BookingAnalyticsAdapter;
import com.selviLix.android.adapters.BookingListAdapter;
import com.selviLix.android.jsonStructures.Booking;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;

import retrofit2.Call;

public class BoltBookingHistoryActivity extends BoltBaseActivity implements View.OnClickListener {

    /**
     * Filled by BookingHistoryResponseTask with ENDED or TERMINATED bookings and passed to
     * showBookings. It is package-visible for that reason, and only a filter choice clears it.
     */
    ArrayList<Booking> completedBookings = new ArrayList<Booking>();
    private final String activeStatus = "ACTIVE", pendingPaymentStatus = "PENDING_PAYMENT", endedStatus = "ENDED", terminatedStatus = "TERMINATED";
    private RecyclerView listRecyclerView;
    private RecyclerView barChartRecyclerView;
    private CardView expenseCardView, bookingCountCardView;
    private TextView selectionTypeText, expenseText, bookingCountText;
    private AlertDialog filterDialog;
    private LinearLayout expenseHintLayout, bookingHintLayout;
    private NestedScrollView scrollView;
    /**
     * Day strings (yyyy-MM-dd) in the selected range. getDate appends to this list, so it resets
     * only when a filter choice clears it.
     */
    private ArrayList<String> allowedDates = new ArrayList<String>();
    /**
     * Start-day strings of the sorted bookings, one per booking in newest-first order, compared
     * against allowedDates.
     */
    private ArrayList<String> bookingDates = new ArrayList<String>();
    /**
     * Bookings in range, left in ascending start-time order by showBookings. The card clicks reuse
     * this list for the chart.
     */
    private ArrayList<Booking> bookings = new ArrayList<Booking>();
    /**
     * Kept so that a second fetch doesn't open another dialog and so that onDestroy can dismiss
     * it.
     */
    private ProgressDialog progressDialog;

    private void initViews() {
        expenseCardView = findViewById(R.id.bolt_booking_history_expense_card_view);
        bookingCountCardView = findViewById(R.id.bolt_booking_history_booking_count_card_view);
        selectionTypeText = findViewById(R.id.selection_type);
        expenseText = findViewById(R.id.bolt_booking_history_expense_text_view);
        bookingCountText = findViewById(R.id.bolt_booking_history_booking_count_text_view);
        expenseHintLayout = findViewById(R.id.bolt_booking_history_expense_hint_layout);
        bookingHintLayout = findViewById(R.id.bolt_booking_history_booking_hint_layout);
        scrollView = findViewById(R.id.scrollview);
        expenseCardView.setOnClickListener(this);
        bookingCountCardView.setOnClickListener(this);

        findViewById(R.id.bolt_booking_history_list_back_button_image_view).setOnClickListener(v -> finish());
        findViewById(R.id.bolt_booking_history_layout_filter).setOnClickListener(v -> showFilterDialog());
    }

    /**
     * With no stored token it returns before showing a dialog or sending a request, so the screen
     * stays empty.
     */
    private void fetchBookings() {
        String mtoken;
        SharedPreferences sharedPreferences = getSharedPreferences("userPrefs", MODE_PRIVATE);
        if ((mtoken = sharedPreferences.getString("user_token_key", null)) == null)
            return;
        showProgressDialog();
        String token = "Bearer " + mtoken;
        ApiInterface request = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = request.getUserBookings(BoltSDK.getInstance().getApiKey(), token);
        // BookingHistoryCallback handles the response and keeps a reference to this activity.
        call.enqueue(new BookingHistoryCallback(this));
    }

    final void showBookings(ArrayList<Booking> bookingList) {
        // Totals reset to zero first, so an empty range doesn't keep the figures from an earlier
        // filter.
        expenseText.setText(getString(R.string.rupee) + 0 + " ");
        bookingCountText.setText(0 + " ");
        // Sorts newest first, because the comparator compares the second booking to the first.
        Collections.sort(bookingList, new Comparator<Booking>() {
            @Override
            public int compare(Booking mBooking, Booking mBooking1) {
                DateTime dateTime = new DateTime(mBooking.getStartTime());
                DateTime dateTime1 = new DateTime(mBooking1.getStartTime());
                return dateTime1.compareTo(dateTime);
            }
        });
        // On first load this sets the default seven-day range. After a filter choice it re-adds
        // the last seven days, which every choice already covers, so the range is unchanged.
        getDate(7);
        for (Booking i : bookingList) {
            Date date = new DateTime(i.getStartTime()).toDate();
            String normalDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
            bookingDates.add(normalDate);
        }
        // Holds one entry per booking whose start day is in allowedDates. For example,
        // bookingDates [today, today, ten days ago] against a seven-day range gives length 2.
        String arr[] = arraysMatching(bookingDates, allowedDates);

        // Newest bookings come first, so the matching count selects those within the chosen range
        for (int i = 0; i < arr.length; i++) {
            bookings.add(bookingList.get(i));
        }
        // The list is never null here. An empty range returns with totals at zero and the chart
        // and list emptied.
        if (bookings != null && !bookings.isEmpty()) {
            // Reversing the newest-first slice puts the oldest first before the totals and chart
            // are built.
            Collections.reverse(bookings);
        } else {
            if (listRecyclerView != null) listRecyclerView.setAdapter(null);
            if (barChartRecyclerView != null) barChartRecyclerView.setAdapter(null);
            return;
        }
        updateSummary(bookings);
        showAnalytics(bookings, 0);
        // This is the same list object as bookings, so the sort also reorders the field the card
        // clicks use.
        ArrayList<Booking> sortedBookingList = bookings;
        Collections.sort(sortedBookingList, new Comparator<Booking>() {
            @Override
            public int compare(Booking mBooking, Booking mBooking1) {
                DateTime today = new DateTime(mBooking.getStartTime());
                DateTime date = new DateTime(mBooking1.getStartTime());
                return today.compareTo(date);
            }
        });
        // The list's reverse layout with stackFromEnd draws this ascending list with the newest
        // booking on top.
        setupBookingList(sortedBookingList);
        // Matches the outline showAnalytics just put on the expense card: the expense hint hides
        // and the booking-count hint shows.
        expenseHintLayout.setVisibility(View.GONE);
        bookingHintLayout.setVisibility(View.VISIBLE);
    }

    final void showNoBookingsMessage() {
        // Called from the network response path, so the screen switch is posted to the UI thread,
        // and the progress dialog is dismissed before leaving.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent intent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.no_bookings_found));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Reached on a network failure, a non-200 or empty response, or a parse exception. It opens
     * the same message screen as showNoBookingsMessage, with the server error text.
     */
    final void showServerError() {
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
            }
        });
    }

    private void showProgressDialog() {
        // Avoids stacking a second dialog when a filter choice refetches while one is still shown.
        if (progressDialog != null && progressDialog.isShowing())
            return;

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Skips showing the dialog while the activity is finishing, since its window is going
        // away.
        if (!isFinishing())
            progressDialog.show();
    }

    final void hideProgressDialog() {
        // Nulling the field lets showProgressDialog create a fresh dialog next time.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showFilterDialog() {
        final CharSequence[] items = {getString(R.string.last_seven_days), getString(R.string.last_two_weeks), getString(R.string.last_month)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Checked index -1 leaves no option preselected.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // All four lists are cleared, so the new fetch neither adds to the old
                        // completedBookings nor matches against the previous range.
                        allowedDates.clear();
                        bookingDates.clear();
                        bookings.clear();
                        completedBookings.clear();
                        getDate(7);
                        selectionTypeText.setText(getString(R.string.last_seven_days));
                        fetchBookings();
                        break;
                    case 1:
                        allowedDates.clear();
                        bookingDates.clear();
                        bookings.clear();
                        completedBookings.clear();
                        getDate(14);
                        selectionTypeText.setText(getString(R.string.last_two_weeks));
                        fetchBookings();
                        break;
                    case 2:
                        allowedDates.clear();
                        bookingDates.clear();
                        bookings.clear();
                        completedBookings.clear();
                        getDate(30);
                        selectionTypeText.setText(getString(R.string.last_month));
                        fetchBookings();
                        break;
                    default:
                        break;
                }
                // Any tap closes the dialog, including one that falls outside the three cases.
                filterDialog.dismiss();
            }
        });
        filterDialog = builder.create();
        filterDialog.show();
    }

    /**
     * Scans in bookingDates order. The break stops a date that appears twice in allowedDates, as
     * it does after getDate runs twice, from being counted twice. If either list is empty, the
     * result is an empty array.
     */
    public static String[] arraysMatching(ArrayList<String> bookingDates, ArrayList<String> allowedDates) {
        ArrayList<String> commonValues = new ArrayList<String>();
        for (String i : bookingDates) {
            for (String k : allowedDates) {
                if (k.equals(i)) {
                    commonValues.add(k);
                    break;
                }
            }
        }
        String[] finalArray = new String[commonValues.size()];
        for (int i = 0; i < commonValues.size(); i++) {
            finalArray[i] = commonValues.get(i);
        }
        return finalArray;
    }

    /**
     * Counts every booking and adds each invoice amount after an int cast. Zero amounts are
     * skipped, which leaves the sum unchanged.
     */
    private void updateSummary(ArrayList<Booking> mBookingAnalytics) {
        int totalExpense = 0;
        int totalBookings = 0;
        for (Booking mBooking : mBookingAnalytics) {
            totalBookings++;
            // The cast applies to each booking, so with a fractional amount type, 120.75 and 80.5
            // add up to 200.
            if(mBooking.getInvoice().getAmount()!=0)
            totalExpense = totalExpense + (int) (mBooking.getInvoice().getAmount());
        }
        expenseText.setText(getString(R.string.rupee) + totalExpense + " ");
        bookingCountText.setText(totalBookings + " ");
    }

    private void setupBookingList(ArrayList<Booking> mCompletedBookings) {
        // Looked up again and given a new adapter on every call. The field also lets showBookings
        // clear the list when a range is empty.
        listRecyclerView = findViewById(R.id.bolt_booking_history_list_recycler_view);
        listRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        listRecyclerView.setLayoutManager(linearLayoutManager);
        BookingListAdapter adapter = new BookingListAdapter(mCompletedBookings, this);
        listRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * mtype 0 outlines the expense card and any other value outlines the booking-count card. The
     * same value goes to BookingAnalyticsAdapter, and the field lets showBookings clear the chart
     * later.
     */
    private void showAnalytics(ArrayList<Booking> mBookingAnalytics, int mtype) {
        if (mtype == 0) {
            expenseCardView.setForeground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.card_outline_background));
            bookingCountCardView.setForeground(null);
        } else {
            bookingCountCardView.setForeground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.card_outline_background));
            expenseCardView.setForeground(null);
        }
        barChartRecyclerView = findViewById(R.id.bolt_booking_history_bar_chart_recycler_view);
        barChartRecyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        barChartRecyclerView.setLayoutManager(linearLayoutManager);
        BookingAnalyticsAdapter adapter = new BookingAnalyticsAdapter(mBookingAnalytics, mtype, this);
        barChartRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.bolt_booking_history_activity);
        initViews();
        initialiseAnalytics(this);
        // allowedDates is still empty at this point, and showBookings adds the default seven days.
        fetchBookings();
    }

    /**
     * Appends today and the type - 1 days before it as yyyy-MM-dd strings, using the same pattern
     * and locale as booking start days so that plain string equality matches them. For example,
     * type 7 adds today and the six previous days, each offset counted back from the current date.
     */
    public void getDate(int type) {
        for (int i = 0; i < type; i++) {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -i);
            Date dateBefore = cal.getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            allowedDates.add(format.format(dateBefore));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Expense card: chart type 0, expense hint hidden, booking hint shown, then a scroll back
        // to the top.
        if (id == R.id.bolt_booking_history_expense_card_view) {
            showAnalytics(bookings, 0);
            expenseHintLayout.setVisibility(View.GONE);
            bookingHintLayout.setVisibility(View.VISIBLE);
            scrollView.fullScroll(View.FOCUS_UP);
        } else if (id == R.id.bolt_booking_history_booking_count_card_view) {
            // Booking-count card: chart type 1, with the two hints swapped.
            showAnalytics(bookings, 1);
            bookingHintLayout.setVisibility(View.GONE);
            expenseHintLayout.setVisibility(View.VISIBLE);
            scrollView.fullScroll(View.FOCUS_UP);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before teardown in case a response never arrived.
        hideProgressDialog();
        super.onDestroy();
    }
}
