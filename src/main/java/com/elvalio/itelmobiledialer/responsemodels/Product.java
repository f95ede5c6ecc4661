/*
 * Describes one recharge product with four strings. The empty constructor leaves every field null
 * until the setters or the mapper fill it; the four-argument one fills them all at once.
 */
package com.elvalio.itelmobiledialer.responsemodels;

/**
 * Product of the recharge list (#PDLIST).
 * Fields are named as the XML elements that gson-xml maps.
 */
public class Product {
	private String ProductID;

	private String ProductName;

	private String ProductPrice;

	private String ProductAmount;

	public Product() {
	}

	/**
	 * Takes the name first and the ID second, unlike the field order. Every argument is a String,
	 * so swapped arguments still compile and go unnoticed.
	 */
	public Product(String ProductName, String ProductID, String ProductPrice, String ProductAmount) {
		this.ProductName = ProductName;
		this.ProductID = ProductID;
		this.ProductPrice = ProductPrice;
		this.ProductAmount = ProductAmount;
	}

	public String getProductID() {
		return ProductID;
	}

	public void setProductID(String ProductID) {
		this.ProductID = ProductID;
	}

	public String getProductName() {
		return ProductName;
	}

	public void setProductName(String ProductName) {
		this.ProductName = ProductName;
	}

	public String getProductPrice() {
		return ProductPrice;
	}

	public void setProductPrice(String ProductPrice) {
		this.ProductPrice = ProductPrice;
	}

	public String getProductAmount() {
		return ProductAmount;
	}

	public void setProductAmount(String ProductAmount) {
		this.ProductAmount = ProductAmount;
	}

	@Override
	public String toString() {
		return "ClassPojo [ProductID = " + ProductID + ", ProductName = " + ProductName + ", ProductPrice = " + ProductPrice + ", ProductAmount = " + ProductAmount + "]";
	}
}
