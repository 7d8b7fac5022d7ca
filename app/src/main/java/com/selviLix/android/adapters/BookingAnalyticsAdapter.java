/*
 * Draws one bar chart summarising a list of bookings by calendar day. With type 1 each bar counts
 * the bookings that started on that day, with type 0 each bar sums their invoice amounts, and any
 * other type leaves the chart untouched. getItemCount is fixed at 1, so only one MyBarChatHolder
 * is created, and its constructor stores the chart and text views in adapter fields.
 * onBindViewHolder then passes the whole list to showExpenseAnalytics or showBookingAnalytics,
 * which read those fields. Both methods group the bookings by start day, add one bar per day in
 * order of first appearance, and fill in the max, total and per-day average texts.
 */
package com.selviLix.android.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selviLix.android.R;
import com.selviLix.android.jsonStructures.Booking;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class BookingAnalyticsAdapter extends RecyclerView.Adapter<BookingAnalyticsAdapter.MyBarChatHolder> {

    private Context context;
    private List<Booking> bookings;
    /**
     * These views belong to the single holder but are held here; they stay null until
     * MyBarChatHolder's constructor runs, and the show methods return early while any of them is
     * null.
     */
    private BarChart chart;
    private TextView avgText, maxText, totalText, tripsTypeText, maxMoneyText, totalMoneyText, avgMoneyText;
    /**
     * 0 selects the expense chart and 1 the booking-count chart; no other value draws anything.
     */
    private int type;


    public BookingAnalyticsAdapter(List<Booking> mBookingList, int type, Context context) {
        this.bookings = mBookingList;
        this.type = type;
        this.context = context;
    }

    public class MyBarChatHolder extends RecyclerView.ViewHolder {

        /**
         * Writes the found views into the adapter's fields, not into the holder, so a second
         * holder would replace the first one's references; getItemCount of 1 keeps it to one
         * holder.
         */
        public MyBarChatHolder(@NonNull View view) {
            super(view);
            chart = view.findViewById(R.id.analytics_chart);
            maxText = view.findViewById(R.id.analytics_max_distance_text_view);
            totalText = view.findViewById(R.id.analytics_total_distance_text_view);
            avgText = view.findViewById(R.id.analytics_avg_distance_text_view);
            tripsTypeText = view.findViewById(R.id.trips_type);

            maxMoneyText = view.findViewById(R.id.max_money);
            totalMoneyText = view.findViewById(R.id.total_money);
            avgMoneyText = view.findViewById(R.id.avg_money);
        }
    }

    /**
     * Plots the number of bookings per day. dataList must be non-empty, which onBindViewHolder
     * ensures, because the average step reads the first kept booking.
     */
    private void showBookingAnalytics(final ArrayList<Booking> dataList) {

        if (context == null || chart == null || maxText == null || totalText == null || avgText == null || tripsTypeText == null || maxMoneyText == null || avgMoneyText == null || totalMoneyText ==null) {
            return;
        }

        tripsTypeText.setText(context.getResources().getString(R.string.bookings));
        maxMoneyText.setText(context.getResources().getString(R.string.analytics_max));
        avgMoneyText.setText(context.getResources().getString(R.string.analytics_avg));
        totalMoneyText.setText(context.getResources().getString(R.string.analytics_total));



        ArrayList<BarEntry> distanceData = new ArrayList<>();

        float maxDistance = 0;
        float totalDistance = 0;

        int i = 0;
        ArrayList<Booking> dataListModified = new ArrayList<>();

        // keep one booking per day
        for (Booking data : dataList) {
            // A booking is skipped if an already kept booking started on the same local day or
            // equals it, so the first booking of each day is kept and days stay in the order they
            // first appear; the nested scan grows with the square of the list size.
            boolean isAvailable = false;
            for (Booking dataCopy : dataListModified) {

                Date startTimeCopy = new DateTime(dataCopy.getStartTime()).toDate();
                Date startTime = new DateTime(data.getStartTime()).toDate();

                if (BookingAnalyticsAdapter.isSameDay(startTimeCopy, startTime) || dataCopy.equals(data)) {
                    isAvailable = true;
                    break;
                }
            }
            if (!isAvailable) dataListModified.add(data);
        }

        // For each kept day, counts every booking in the full list that started that day, e.g. two
        // bookings on day A and one on day B give bars (0, 2) and (1, 1), max 2 and total 3.
        for (Booking data : dataListModified) {
            int totalData = 0;
            for (Booking dataCopy : dataList) {
                Date startTime = new DateTime(data.getStartTime()).toDate();

                Date startTimeCopy = new DateTime(dataCopy.getStartTime()).toDate();

                if (BookingAnalyticsAdapter.isSameDay(startTime, startTimeCopy)) {
                    totalData += 1;
                }
            }
            // The x value is the day's index in dataListModified, and the axis formatter below
            // relies on that to find the day's label.
            distanceData.add(new BarEntry(i, totalData));
            i++;

            if (maxDistance < totalData) {
                maxDistance = totalData;
            }
            totalDistance += totalData;

        }

        chart.getXAxis().setDrawLabels(true);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setGranularityEnabled(true);
        // One label per kept day, and a granularity of 1 stops labels from falling between bars.
        chart.getXAxis().setLabelCount(dataListModified.size());

        chart.getXAxis().setLabelRotationAngle(-20);
        chart.getXAxis().setGranularity(1f); // minimum axis-step (interval) is 1

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's text colour attribute; typedValue.data holds the colour only when
        // the attribute resolves to a direct colour value.
        context.getTheme().resolveAttribute(R.attr.colorRegularText, typedValue, true);
        final int colorRegularText = typedValue.data;

        BarDataSet distanceBarDataSet = new BarDataSet(distanceData, context.getString(R.string.bookings));
        distanceBarDataSet.setColor(ContextCompat.getColor(context, R.color.revos_green_dark));

        distanceBarDataSet.setValueTextColor(colorRegularText);

        chart.getXAxis().setTextColor(colorRegularText);
        chart.getXAxis().setTextSize(8);

        chart.getXAxis().setDrawGridLines(false);
        // Maps an x value back to its kept booking by rounding to the nearest index, then prints
        // that booking's start as day and abbreviated month. Any x outside 0 to size - 1 would
        // make get throw.
        chart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                Date stime = new DateTime(dataListModified.get(Math.round(value)).getStartTime()).toDate();


                String tl;
                SimpleDateFormat stf = new SimpleDateFormat("dd-MMM");
                tl = stf.format(stime);

                if (tl != null) return tl;

                else return context.getResources().getString(R.string.not_applicable);
            }
        });

        chart.getDescription().setTextColor(colorRegularText);
        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextColor(colorRegularText);

        chart.getAxisLeft().setTextColor(colorRegularText);

        chart.getAxisRight().setDrawLabels(false);

        // Both axes start at zero, so a day's bar height always shows its full count.
        chart.getAxisRight().setAxisMinimum(0f);
        chart.getAxisLeft().setAxisMinimum(0f);

        BarData barData = new BarData(new IBarDataSet[]{distanceBarDataSet});


        // A bar width of half the one-unit spacing leaves a gap between neighbouring days.
        barData.setBarWidth(0.5f);

        chart.setData(barData);
        chart.animateY(500);


        // "#.#" with FLOOR truncates to one decimal and drops a trailing zero, e.g. 1.666 becomes
        // "1.6" and 3.0 becomes "3".
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.FLOOR);
        maxText.setText(df.format(maxDistance));
        totalText.setText(df.format(totalDistance));

        // Counts calendar days from the first to the last kept booking, both included, with at
        // least 1. So 3 May 10:00 to 5 May 09:00 gives 3, and a single day or a reversed order
        // divides by 1.
        Days startAndEndDiff = Days.daysBetween(new DateTime(dataListModified.get(0).getStartTime()).toLocalDate(), new DateTime(dataListModified.get(dataListModified.size() - 1).getStartTime()).toLocalDate());
        int days = Math.max(1, startAndEndDiff.getDays() + 1);
        // For example, a total of 5 over a span of 3 days gives 1.666, shown as "1.6".
        avgText.setText(df.format(totalDistance / days));
    }

    /**
     * Same grouping and chart setup as showBookingAnalytics, but each bar is the day's summed
     * invoice amounts, and the three value texts are prefixed with the rupee string.
     */
    private void showExpenseAnalytics(final ArrayList<Booking> dataList) {

        if (context == null || chart == null || maxText == null || totalText == null || avgText == null || tripsTypeText == null || maxMoneyText == null || avgMoneyText == null || totalMoneyText ==null) {
            return;
        }

        tripsTypeText.setText(context.getResources().getString(R.string.analytics_expense));
        maxMoneyText.setText(context.getResources().getString(R.string.analytics_max));
        avgMoneyText.setText(context.getResources().getString(R.string.analytics_avg));
        totalMoneyText.setText(context.getResources().getString(R.string.analytics_total));



        ArrayList<BarEntry> distanceData = new ArrayList<>();

        float maxDistance = 0;
        float totalDistance = 0;

        int i = 0;

        ArrayList<Booking> dataListModified = new ArrayList<>();

        // keep one booking per day
        for (Booking data : dataList) {
            boolean isAvailable = false;
            for (Booking dataCopy : dataListModified) {
                Date startTimeCopy = new DateTime(dataCopy.getStartTime()).toDate();
                Date startTime = new DateTime(data.getStartTime()).toDate();

                if (BookingAnalyticsAdapter.isSameDay(startTimeCopy, startTime) || dataCopy.equals(data)) {
                    isAvailable = true;
                    break;
                }
            }
            if (!isAvailable) dataListModified.add(data);
        }

        for (Booking data : dataListModified) {
            int totalData = 0;
            for (Booking dataCopy : dataList) {
                Date startTime = new DateTime(data.getStartTime()).toDate();

                Date startTimeCopy = new DateTime(dataCopy.getStartTime()).toDate();

                if (BookingAnalyticsAdapter.isSameDay(startTime, startTimeCopy)) {
                    // Each amount is cast to int before it is added, dropping its fraction, so
                    // 120.7 and 80.9 on one day give 200, not 201.6.
                    totalData += (int) dataCopy.getInvoice().getAmount();
                }
            }
            distanceData.add(new BarEntry(i, totalData));
            i++;

            if (maxDistance < totalData) {
                maxDistance = totalData;
            }
            totalDistance += totalData;

        }

        chart.getXAxis().setDrawLabels(true);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setGranularityEnabled(true);
        chart.getXAxis().setLabelCount(dataListModified.size());

        chart.getXAxis().setLabelRotationAngle(-20);
        chart.getXAxis().setGranularity(1f); // minimum axis-step (interval) is 1

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorRegularText, typedValue, true);
        final int colorRegularText = typedValue.data;

        // The legend label for this dataset is the rupee string.
        BarDataSet distanceBarDataSet = new BarDataSet(distanceData, context.getString(R.string.rupee));
        distanceBarDataSet.setColor(ContextCompat.getColor(context, R.color.revos_green_dark));

        distanceBarDataSet.setValueTextColor(colorRegularText);

        chart.getXAxis().setTextColor(colorRegularText);
        chart.getXAxis().setTextSize(8);

        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {

                Date stime = new DateTime(dataListModified.get(Math.round(value)).getStartTime()).toDate();


                String tl;
                // Uses a numeric month here, so labels read day-month as two-digit numbers.
                SimpleDateFormat stf = new SimpleDateFormat("dd-MM");
                tl = stf.format(stime);

                if (tl != null) return tl;

                else return context.getResources().getString(R.string.not_applicable);
            }
        });

        chart.getDescription().setTextColor(colorRegularText);
        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(true);
        chart.getLegend().setTextColor(colorRegularText);

        chart.getAxisLeft().setTextColor(colorRegularText);

        chart.getAxisRight().setDrawLabels(false);

        chart.getAxisRight().setAxisMinimum(0f);
        chart.getAxisLeft().setAxisMinimum(0f);

        BarData barData = new BarData(new IBarDataSet[]{distanceBarDataSet});


        barData.setBarWidth(0.5f);

        chart.setData(barData);
        chart.animateY(500);


        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.FLOOR);
        // Each value text reads "<rupee> <value>", with the value truncated as in df.
        maxText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee), df.format(maxDistance)));
        totalText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee), df.format(totalDistance)));

        // Same day span as in showBookingAnalytics: calendar days from the first to the last kept
        // booking, both included, with at least 1.
        Days startAndEndDiff = Days.daysBetween(new DateTime(dataListModified.get(0).getStartTime()).toLocalDate(), new DateTime(dataListModified.get(dataListModified.size() - 1).getStartTime()).toLocalDate());
        int days = Math.max(1, startAndEndDiff.getDays() + 1);
        avgText.setText(String.format("%s %s", context.getResources().getString(R.string.rupee), df.format(totalDistance / days)));
    }

    /**
     * Compares calendar dates in the default time zone through Joda LocalDate and ignores the time
     * of day, so 23:59 and 00:01 on the next day count as different days.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return new LocalDate(date1).equals(new LocalDate(date2));
    }

    @NonNull
    @Override
    public MyBarChatHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.bolt_earnings_barchart_view, viewGroup, false);
        return new MyBarChatHolder(view);
    }

    /**
     * Apart from the null checks, the position is not used: with one item, i is 0, so
     * bookings.get(0) must be non-null for the chart to draw. The cast needs the list to be an
     * ArrayList at runtime, or a ClassCastException is thrown.
     */
    @Override
    public void onBindViewHolder(@NonNull MyBarChatHolder myBarChatHolder, int i) {
        if (bookings == null || bookings.isEmpty()) {
            return;
        }

        final Booking bookingData = bookings.get(i);

        if (bookingData == null) {
            return;
        }

        if (type == 0) showExpenseAnalytics((ArrayList<Booking>) bookings);
        else if (type == 1) showBookingAnalytics((ArrayList<Booking>) bookings);
    }

    @Override
    public int getItemCount() {
        // A single row holds the whole chart, however many bookings there are.
        return 1;
    }
}
