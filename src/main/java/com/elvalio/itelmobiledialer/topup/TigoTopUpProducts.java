/*
 * Holds one top-up product's details as strings; every field except totalAmount is set by the
 * constructor and only read afterwards.
 */
package com.elvalio.itelmobiledialer.topup;

public class TigoTopUpProducts {
    /**
     * The constructor does not set this field, so it stays null until setTotalAmount is called; it
     * is the only field that can change.
     */
    private String totalAmount;
    private String id;
    private String name;
    private String description;
    private String validity;
    private String amount;
    private String fee;

    /**
     * Values are stored as given, with no parsing or null checks, so amount and fee stay text.
     */
    public TigoTopUpProducts(String id, String name, String description, String validity, String amount, String fee) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.validity = validity;
        this.amount = amount;
        this.fee = fee;
    }

    public String getId() {

        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getValidity() {
        return validity;
    }

    public String getAmount() {
        return amount;
    }

    public String getFee() {
        return fee;
    }
    public String getTotalAmount() {
        return totalAmount;
    }
    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
