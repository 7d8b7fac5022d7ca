/*
 * Shows earnings analytics for one charger, whose UID must arrive in the launching intent or the
 * screen closes at once. Startup builds day keys for the last seven days and requests every
 * earning of the user with a bearer token. ChargerEarningsCallback appends the reply to
 * allEarnings and posts showEarnings, which keeps the charger's earnings that fall inside the
 * window. Those earnings fill the summary cards, the bar chart and the list. The filter dialog
 * clears all shared lists, rebuilds the window for 7, 14 or 30 days and fetches again, and each
 * summary card redraws the chart with its own type.
 */
package com.selviLix.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.selviLix.android.adapters.EarningAnalyticsAdapter;
import com.selviLix.android.adapters.EarningListAdapter;
import com.selviLix.android.jsonStructures.Earning;
import com.selviLix.android.retrofit.ApiClient;
import com.selviLix.android.retrofit.ApiInterface;
import com.selviLix.android.sdk.BoltSDK;

import java.text.DateFormat;
import java.text.DecimalFormat;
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

public class BoltMyChargerAnalytics extends BoltBaseActivity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private String chargerUid;
    /**
     * Holds "yyyy-MM-dd" keys, one per day of the selected window, filled by getDate. Because
     * getDate only appends, the lists are cleared before each refill.
     */
    private ArrayList<String> dateKeys = new ArrayList<>();
    /**
     * Holds one start-date key per earning seen by showEarnings, in newest-first order. Each call
     * appends to it, and only the filter dialog clears it.
     */
    private ArrayList<String> earningDateKeys = new ArrayList<>();
    private CardView incomeCard, expenseCard, bookingCard;
    private TextView selectionTypeView;
    private RecyclerView barChartRecycler, listRecycler;
    private AlertDialog filterDialog;
    /**
     * Left package-private because ChargerEarningsCallback appends to it and
     * EarningsDisplayRunnable reads it.
     */
    ArrayList<Earning> allEarnings = new ArrayList<>();
    /**
     * Holds this charger's earnings inside the window, and is the source for the summary, the
     * chart, the list and later card clicks.
     */
    private ArrayList<Earning> filteredEarnings = new ArrayList<>();

    private TextView incomeTextView, electricityExpenseTextView, bookingTextView, monetaryExpenseTextView;
    private LinearLayout incomeHintLayout, expenseHintLayout, bookingHintLayout;
    private NestedScrollView scrollView;


    private void initViews() {
        incomeCard = findViewById(R.id.bolt_earning_income_card_view);
        expenseCard = findViewById(R.id.bolt_earning_expense_card_view);
        bookingCard = findViewById(R.id.bolt_earning_booking_card_view);

        selectionTypeView = findViewById(R.id.selection_type);

        incomeTextView = findViewById(R.id.bolt_earning_income_text_view);
        electricityExpenseTextView = findViewById(R.id.bolt_earning_electricity_expense_text_view);
        bookingTextView = findViewById(R.id.bolt_earning_booking_text_view);
        monetaryExpenseTextView = findViewById(R.id.bolt_earning_monetary_expense_text_view);

        incomeHintLayout = findViewById(R.id.bolt_earning_income_hint_layout);
        expenseHintLayout = findViewById(R.id.bolt_earning_expense_hint_layout);
        bookingHintLayout = findViewById(R.id.bolt_earning_booking_hint_layout);
        scrollView = findViewById(R.id.scrollview);

        incomeCard.setOnClickListener(this);
        expenseCard.setOnClickListener(this);
        bookingCard.setOnClickListener(this);

        findViewById(R.id.bolt_earnings_back_button_image_view).setOnClickListener(v -> finish());

        findViewById(R.id.bolt_earnings_layout_filter).setOnClickListener(v -> showFilterDialog());

    }

    final void showEarnings(ArrayList<Earning> earningsList) {


        // Totals are reset to zero first, so a result with no matching earnings shows zeros
        // instead of the previous values.
        incomeTextView.setText(getString(R.string.rupee) + 0);
        electricityExpenseTextView.setText(0 + getString(R.string.kwh));
        bookingTextView.setText(0 + " ");
        monetaryExpenseTextView.setText(getString(R.string.rupee) + 0);


        // Sorts newest first: comparing o2's start time against o1's gives descending order.
        Collections.sort(earningsList, new Comparator<Earning>() {
            @Override
            public int compare(Earning o1, Earning o2) {
                Date startTimeDate1 = new DateTime(o1.getStartTime()).toDate();
                Date startTimeDate2 = new DateTime(o2.getStartTime()).toDate();
                return new DateTime(startTimeDate2).compareTo(new DateTime(startTimeDate1));
            }
        });
        for (Earning earning : earningsList) {
            Date stateTimeDate = new DateTime(earning.getStartTime()).toDate();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // The key uses the same pattern as getDate, so equal strings mean the same calendar
            // day.
            String dateKey = dateFormat.format(stateTimeDate);
            earningDateKeys.add(dateKey);
        }
        // The result holds each earning date that lies in the window, duplicates kept, so its
        // length is the number of earnings dated inside the window.
        String[] matchingArray = arraysMatching(earningDateKeys, dateKeys);
        // The list is newest first, so the first N entries are the N newest earnings. For example,
        // with five earnings of which the three newest fall in the window, N is 3. Indices 0 to 2
        // are checked, and each is kept only if it has an asset whose UID equals chargerUid.
        for (int i = 0; i < matchingArray.length; i++) {
            if (earningsList.get(i).getAsset() != null && chargerUid.equals(earningsList.get(i).getAsset().getUID())) {
                filteredEarnings.add(earningsList.get(i));
            }

        }


        // On an empty result the chart, list and hints are left as they were, and only the zeroed
        // totals change.
        if (filteredEarnings != null && !filteredEarnings.isEmpty()) {

            // Reversed to oldest first before it feeds the summary and the chart.
            Collections.reverse(filteredEarnings);
            updateSummary(filteredEarnings);
            showEarningsChart(filteredEarnings, 0);

            // Re-sorted ascending by start time, so the reversed layout in showEarningsList puts
            // the newest booking at the top.
            Collections.sort(filteredEarnings, new Comparator<Earning>() {
                @Override
                public int compare(Earning o1, Earning o2) {
                    Date startTimeDate1 = new DateTime(o1.getStartTime()).toDate();
                    Date startTimeDate2 = new DateTime(o2.getStartTime()).toDate();
                    return new DateTime(startTimeDate1).compareTo(new DateTime(startTimeDate2));
                }
            });
            showEarningsList(filteredEarnings);

            // The income chart (type 0) is the one drawn above, so only its hint is hidden.
            incomeHintLayout.setVisibility(View.GONE);
            expenseHintLayout.setVisibility(View.VISIBLE);
            bookingHintLayout.setVisibility(View.VISIBLE);
        }
    }

    private void fetchEarnings() {

        SharedPreferences pref = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String userToken = pref.getString("user_token_key", null);
        // Without a stored token the method returns quietly, and no dialog or request is made.
        if (userToken == null) return;
        showProgressDialog();


        String userAuthToken = "Bearer " + userToken;
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        // The API key comes from the SDK singleton and the user token goes in the authorization
        // argument.
        Call<ResponseBody> call = apiInterface.getEarnings(BoltSDK.getInstance().getApiKey(), userAuthToken);
        // ChargerEarningsCallback appends the results to allEarnings and then calls showEarnings.
        call.enqueue(new ChargerEarningsCallback(BoltMyChargerAnalytics.this));

    }

    private void showProgressDialog() {

        // Stops a second dialog from being stacked while a request is already showing one.
        if (progressDialog != null && progressDialog.isShowing()) return;

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Skips showing the dialog when the activity is already finishing.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    final void hideProgressDialog() {
        // The reference is cleared only after a dismiss, so the next showProgressDialog builds a
        // fresh dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showFilterDialog() {
        final CharSequence[] values = new CharSequence[3];
        values[0] = getString(R.string.last_seven_days);
        values[1] = getString(R.string.last_two_weeks);
        values[2] = getString(R.string.last_month);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An initial index of -1 leaves no item checked. Picking an item acts at once, with no
        // confirm button.
        builder.setSingleChoiceItems(values, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case 0:
                        // All four lists are cleared first because getDate, showEarnings and the
                        // callback only ever append to them.
                        dateKeys.clear();
                        earningDateKeys.clear();
                        filteredEarnings.clear();
                        allEarnings.clear();
                        getDate(7);
                        selectionTypeView.setText(getString(R.string.last_seven_days));
                        fetchEarnings();
                        break;

                    case 1:
                        dateKeys.clear();
                        earningDateKeys.clear();
                        filteredEarnings.clear();
                        allEarnings.clear();
                        getDate(14);
                        selectionTypeView.setText(getString(R.string.last_two_weeks));
                        fetchEarnings();
                        break;

                    case 2:

                        dateKeys.clear();
                        earningDateKeys.clear();
                        filteredEarnings.clear();
                        allEarnings.clear();
                        getDate(30);
                        selectionTypeView.setText(getString(R.string.last_month));
                        fetchEarnings();
                        break;

                    default:
                        break;

                }
                // Dropping the adapters removes the old results at once. If the new result is
                // empty, nothing is drawn back.
                if (barChartRecycler != null) {
                    barChartRecycler.setAdapter(null);
                }
                if (listRecycler != null) {
                    listRecycler.setAdapter(null);
                }
                // The dialog is dismissed for every choice, including an unmatched index.
                filterDialog.dismiss();
            }
        });
        filterDialog = builder.create();
        filterDialog.show();

    }

    /**
     * Returns the elements of t that also occur in f, in t's order with t's duplicates kept. For
     * example, t = [A, B, A, C] and f = [A, C] gives [A, A, C].
     */
    public static String[] arraysMatching(ArrayList<String> t, ArrayList<String> f) {
        ArrayList<String> result = new ArrayList<String>();
        for (String tObj : t) {
            for (String fObj : f) {
                if (fObj.equals(tObj)) {
                    result.add(fObj);
                    break;
                }
            }
        }
        String[] toArray = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            toArray[i] = result.get(i);

        }
        return toArray;
    }

    final void showServerError() {
        // Posted to the UI thread so the callback can call it from any thread. The dialog is
        // closed before the message screen opens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                Intent genericMsgIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.server_error));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                genericMsgIntent.putExtras(bundle);
                startActivity(genericMsgIntent);
            }
        });
    }

    final void showNoBookingsMessage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideProgressDialog();
                Intent genericMsgIntent = new Intent(getApplicationContext(), GenericMessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("error_text_message", getString(R.string.no_bookings_found));
                bundle.putInt("error_status", 2);
                bundle.putInt("error_message_show_time", 2000);
                genericMsgIntent.putExtras(bundle);
                startActivity(genericMsgIntent);

            }
        });
    }

    /**
     * Totals the bookings; income is shown in whole rupees. Null leasor cost or lessee consumption
     * values are skipped.
     */
    private void updateSummary(ArrayList<Earning> mEarningAnalytics) {
        // Each entry counts as one booking. Amount is parsed for every entry, while the two
        // optional values are added only when present.
        int noOfChargings = 0;
        float income = 0, money = 0, expense = 0;

        for (int i = 0; i < mEarningAnalytics.size(); i++) {
            noOfChargings = noOfChargings + 1;
            income = income + Float.parseFloat(mEarningAnalytics.get(i).getAmount());

            if (mEarningAnalytics.get(i).getLeasorCost() != null) {
                money = money + Float.parseFloat(mEarningAnalytics.get(i).getLeasorCost());

            }
            if (mEarningAnalytics.get(i).getLeaseeConsumption() != null) {
                expense = expense + Float.parseFloat(mEarningAnalytics.get(i).getLeaseeConsumption());
            }

        }

        // The electricity total always shows three decimals, so 2.5 becomes "2.500".
        String pattern = "0.000";
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        String expenseInDecimal = decimalFormat.format(expense);

        // Income is rounded to the nearest whole number, so 149.6 shows as 150. The monetary total
        // is printed as the raw float, so 12.5 stays 12.5.
        incomeTextView.setText(getString(R.string.rupee) + Math.round(income));
        electricityExpenseTextView.setText(expenseInDecimal + getString(R.string.kwh));
        bookingTextView.setText(noOfChargings + " ");
        monetaryExpenseTextView.setText(getString(R.string.rupee) + money);
    }

    private void showEarningsChart(ArrayList<Earning> mEarningAnalytics, int mType) {

        // Outlines the card that matches mType (0 income, 1 expense, 2 bookings) and clears the
        // other two. Any other value leaves all the outlines unchanged.
        if (mType == 0) {

            incomeCard.setForeground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.card_outline_background));
            expenseCard.setForeground(null);
            bookingCard.setForeground(null);

        } else if (mType == 1) {

            expenseCard.setForeground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.card_outline_background));
            incomeCard.setForeground(null);
            bookingCard.setForeground(null);

        } else if (mType == 2) {

            bookingCard.setForeground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.card_outline_background));
            incomeCard.setForeground(null);
            expenseCard.setForeground(null);

        }

        // The card is highlighted even when there is no data, but the chart is then left as it
        // was.
        if (mEarningAnalytics.isEmpty()) return;


        barChartRecycler = findViewById(R.id.bolt_earnings_bar_chart_recycler_view);
        barChartRecycler.setNestedScrollingEnabled(false);
        barChartRecycler.setLayoutManager(new LinearLayoutManager(BoltMyChargerAnalytics.this));
        // Each call builds a new adapter, which replaces whatever chart was shown before.
        EarningAnalyticsAdapter earningsAdapter = new EarningAnalyticsAdapter(mEarningAnalytics, mType, BoltMyChargerAnalytics.this);
        barChartRecycler.setAdapter(earningsAdapter);
        earningsAdapter.notifyDataSetChanged();

    }

    private void showEarningsList(final ArrayList<Earning> mEarningAnalytics) {

        if (mEarningAnalytics.isEmpty()) return;

        listRecycler = findViewById(R.id.bolt_earnings_list_recycler_view);
        listRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(BoltMyChargerAnalytics.this);
        // Reverse layout with stack-from-end places the last item at the top, so the ascending
        // list reads newest first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);

        listRecycler.setLayoutManager(layoutManager);
        EarningListAdapter earningsAdapter = new EarningListAdapter(mEarningAnalytics, BoltMyChargerAnalytics.this);
        listRecycler.setAdapter(earningsAdapter);
        earningsAdapter.notifyDataSetChanged();


    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // A missing bundle or UID finishes the activity and returns before setContentView, so no
        // views are built and no request is made.
        if (bundle != null) {

            if (bundle.getString("charger_uid_key", null) != null) {
                chargerUid = bundle.getString("charger_uid_key", null);
            } else {
                finish();
                return;
            }

        } else {
            finish();
            return;
        }

        setContentView(R.layout.bolt_earnings_activity);
        initialiseAnalytics(getApplicationContext());
        // Views are bound and the seven-day window is built before the fetch, because the callback
        // writes to those views and filters against dateKeys.
        initViews();
        getDate(7);
        fetchEarnings();
    }

  // Retrieve date from current date

    public void getDate(int days) {

        // Adds today's key and the keys for days - 1 earlier days, so days = 7 yields seven keys,
        // today first.
        for (int i = 0; i < days; i++) {
            Date c = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(c);
            cal.add(Calendar.DATE, -i);
            Date newDate = cal.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String date = simpleDateFormat.format(newDate);
            dateKeys.add(date);

        }
    }

    // Get bar chart card view pressed and update view acc.

    @Override
    public void onClick(View view) {


        int viewId = view.getId();

        // Each card redraws the chart from filteredEarnings with its own type, hides its own hint,
        // shows the other two and scrolls to the top.
        if (viewId == R.id.bolt_earning_income_card_view) {

            showEarningsChart(filteredEarnings, 0);
            expenseHintLayout.setVisibility(View.VISIBLE);
            bookingHintLayout.setVisibility(View.VISIBLE);
            incomeHintLayout.setVisibility(View.GONE);
            scrollView.fullScroll(View.FOCUS_UP);

        } else if (viewId == R.id.bolt_earning_expense_card_view) {

            showEarningsChart(filteredEarnings, 1);
            incomeHintLayout.setVisibility(View.VISIBLE);
            bookingHintLayout.setVisibility(View.VISIBLE);
            expenseHintLayout.setVisibility(View.GONE);
            scrollView.fullScroll(View.FOCUS_UP);
        } else if (viewId == R.id.bolt_earning_booking_card_view) {

            showEarningsChart(filteredEarnings, 2);
            incomeHintLayout.setVisibility(View.VISIBLE);
            expenseHintLayout.setVisibility(View.VISIBLE);
            bookingHintLayout.setVisibility(View.GONE);
            scrollView.fullScroll(View.FOCUS_UP);

        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, while the activity's window still
        // exists.
        hideProgressDialog();
        super.onDestroy();
    }
}
