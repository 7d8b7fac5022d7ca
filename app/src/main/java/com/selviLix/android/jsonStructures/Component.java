package com.selviLix.android.jsonStructures;

/**
 * One line of a charger order: how many of which model.
 */
public class Component {
    private int quantity;
    private Product prototype;

    public int getQuantity() { return quantity; }

    public Product getPrototype() { return prototype; }
}
