/*
 * Holds a number-check reply whose products arrive as six parallel lists inside one object.
 * Nothing here splits them, so a caller splits each list on commas and reads entry i of every list
 * as product i.
 */
package com.elvalio.itelmobiledialer.responsemodels;

import java.io.Serializable;

/**
 * Result of the top-up PhoneNumberTest: the products are parallel comma-separated lists.
 * Serializable: it is handed to the product fragment.
 * Fields are named as the XML elements that gson-xml maps.
 */
public class PhoneNumberTestResult implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String ResponseCode;

	private String ResponseMessage;

	private String Operator;

	/**
	 * For example, ProductIdList "11,12" with ProductNameList "A,B" and ProductFeeList "0.50,0.75"
	 * means product 11 is A with fee 0.50, and product 12 is B with fee 0.75. Lists of different
	 * lengths leave entries without a match.
	 */
	private String ProductIdList;

	private String ProductNameList;

	private String ProductAmountList;

	/**
	 * Follows the same order as ProductIdList, as do the description and fee lists.
	 */
	private String ProductPeriodList;

	private String ProductDescriptionList;

	private String ProductFeeList;

	public String getResponseCode() {
		return ResponseCode;
	}

	public void setResponseCode(String ResponseCode) {
		this.ResponseCode = ResponseCode;
	}

	public String getResponseMessage() {
		return ResponseMessage;
	}

	public void setResponseMessage(String ResponseMessage) {
		this.ResponseMessage = ResponseMessage;
	}

	public String getOperator() {
		return Operator;
	}

	public void setOperator(String Operator) {
		this.Operator = Operator;
	}

	public String getProductIdList() {
		return ProductIdList;
	}

	public void setProductIdList(String ProductIdList) {
		this.ProductIdList = ProductIdList;
	}

	public String getProductNameList() {
		return ProductNameList;
	}

	public void setProductNameList(String ProductNameList) {
		this.ProductNameList = ProductNameList;
	}

	public String getProductAmountList() {
		return ProductAmountList;
	}

	public void setProductAmountList(String ProductAmountList) {
		this.ProductAmountList = ProductAmountList;
	}

	public String getProductPeriodList() {
		return ProductPeriodList;
	}

	public void setProductPeriodList(String ProductPeriodList) {
		this.ProductPeriodList = ProductPeriodList;
	}

	public String getProductDescriptionList() {
		return ProductDescriptionList;
	}

	public void setProductDescriptionList(String ProductDescriptionList) {
		this.ProductDescriptionList = ProductDescriptionList;
	}

	public String getProductFeeList() {
		return ProductFeeList;
	}

	public void setProductFeeList(String ProductFeeList) {
		this.ProductFeeList = ProductFeeList;
	}

	@Override
	public String toString() {
		return "ClassPojo [ResponseCode = " + ResponseCode + ", ResponseMessage = " + ResponseMessage + ", Operator = " + Operator + ", ProductIdList = " + ProductIdList + ", ProductNameList = " + ProductNameList + ", ProductAmountList = " + ProductAmountList + ", ProductPeriodList = " + ProductPeriodList + ", ProductDescriptionList = " + ProductDescriptionList + ", ProductFeeList = " + ProductFeeList + "]";
	}
}
