package com.selviLix.android.jsonStructures;

/**
 * A charger model as the charger-models call lists it.
 */
public class Product {
    private String id;
    private String name;
    private String connectorType;
    private String powerRating;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getConnectorType() { return connectorType; }

    public String getPowerRating() { return powerRating; }
}
