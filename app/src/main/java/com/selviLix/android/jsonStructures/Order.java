/*
 * Carries one past order as Gson reads it, with a nested delivery location. Its fields are only
 * read through getters.
 */
package com.selviLix.android.jsonStructures;

import java.util.List;

/**
 * A charger order as the past-orders call lists it.
 */
public class Order {
    private String number;
    /**
     * createdAt stays a raw string; no date parsing happens here.
     */
    private String createdAt;
    private String status;
    private List<Component> components;
    private OrderLocation orderLocation;

    public String getNumber() { return number; }

    public String getCreatedAt() { return createdAt; }

    public String getStatus() { return status; }

    public List<Component> getComponents() { return components; }

    public OrderLocation getOrderLocation() { return orderLocation; }

    /**
     * Where the order is delivered.
     */
    public static class OrderLocation {
        private String address;
        /**
         * Missing coordinates default to 0.0 because these are primitives, not null.
         */
        private double latitude;
        private double longitude;

        public String getAddress() { return address; }

        public double getLatitude() { return latitude; }

        public double getLongitude() { return longitude; }
    }
}
