package com.selviLix.android.jsonStructures;

/**
 * A charger's price: the minimum (base) amount and the cost per hour of booking.
 */
public class Pricing {
    private float baseAmount;
    private float unitCost;

    public float getBaseAmount() { return baseAmount; }

    public float getUnitCost() { return unitCost; }
}
