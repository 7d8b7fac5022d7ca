package com.selviLix.android.jsonStructures;

import com.selviLix.android.data.Invoice;
import com.selviLix.android.data.PaymentInfo;

/**
 * A booking as the 002 screens read it from "data" of the bookings calls (Gson). Times are ISO
 * strings, leaseeConsumption the energy in kWh as text.
 */
public class Booking {
    private String id;
    private String status;
    private String startTime;
    private String endTime;
    private String leaseeConsumption;
    private Asset asset;
    private Invoice invoice;
    private PaymentInfo paymentInfo;

    public String getId() { return id; }

    public String getStatus() { return status; }

    public String getStartTime() { return startTime; }

    public String getEndTime() { return endTime; }

    public String getLeaseeConsumption() { return leaseeConsumption; }

    public Asset getAsset() { return asset; }

    public Invoice getInvoice() { return invoice; }

    public PaymentInfo getPaymentInfo() { return paymentInfo; }
}
