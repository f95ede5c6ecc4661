/*
 * Describes a purchasable DID plan by name, category, description, ID and price, all strings set
 * independently, and any unset field reads as null.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class DidPlan {

	private String Name;

	private String Category;

	private String Description;

	private String PlanID;

	/**
	 * Price is text, so sorting or totaling plans needs parsing first; as strings, "10.00" sorts
	 * before "9.50".
	 */
	private String Price;

	public String getName() {
		return Name;
	}

	public void setName(String Name) {
		this.Name = Name;
	}

	public String getCategory() {
		return Category;
	}

	public void setCategory(String Category) {
		this.Category = Category;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String Description) {
		this.Description = Description;
	}

	public String getPlanID() {
		return PlanID;
	}

	public void setPlanID(String PlanID) {
		this.PlanID = PlanID;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String Price) {
		this.Price = Price;
	}

	@Override
	public String toString() {
		return "ClassPojo [Name = " + Name + ", Category = " + Category + ", Description = " + Description
				+ ", PlanID = " + PlanID + ", Price = " + Price + "]";
	}
}
