/*
 * Records one account transaction in nineteen string fields covering amounts, tax, totals,
 * parties, product, category, timestamp and card details. Every value, including the amounts and
 * DateTime, is kept as text with no parsing, so callers must convert before doing arithmetic or
 * ordering. Setters store values independently: setting Amount to "10" and TaxAmount to "1" leaves
 * TotalCharged at whatever was last set, or null, because nothing computes it.
 */
package com.elvalio.itelmobiledialer.responsemodels;

public class Transaction {
	private String Result;

	private String Service;

	private String Status;

	private String Amount;

	private String Operator;

	/**
	 * Shares its name with the class. Inside the class, the bare name refers to this field
	 * wherever it is used as an expression, which is how getTransaction and setTransaction use it.
	 */
	private String Transaction;

	private String TotalCharged;

	private String Telephone;

	private String Reference;

	/**
	 * TransactionType, Type and OperationType are three separate fields, and setting one does not
	 * touch the others.
	 */
	private String TransactionType;

	/**
	 * Spelled with a lower-case d, unlike ProductID in DidInfo, so the accessors here are
	 * getProductId and setProductId.
	 */
	private String ProductId;

	private String Category;

	/**
	 * Stored as text in whatever form it arrives, so ordering transactions by time needs parsing
	 * first.
	 */
	private String DateTime;

	private String Details;

	private String Type;

	private String Account;

	private String TaxAmount;

	private String CreditCard;

	private String OperationType;

	public String getResult() {
		return Result;
	}

	public void setResult(String Result) {
		this.Result = Result;
	}

	public String getService() {
		return Service;
	}

	public void setService(String Service) {
		this.Service = Service;
	}

	public String getOperator() {
		return Operator;
	}

	public void setOperator(String Operator) {
		this.Operator = Operator;
	}

	public String getTelephone() {
		return Telephone;
	}

	public void setTelephone(String Telephone) {
		this.Telephone = Telephone;
	}

	public String getReference() {
		return Reference;
	}

	public void setReference(String Reference) {
		this.Reference = Reference;
	}

	public String getTransactionType() {
		return TransactionType;
	}

	public void setTransactionType(String TransactionType) {
		this.TransactionType = TransactionType;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String Status) {
		this.Status = Status;
	}

	public String getAmount() {
		return Amount;
	}

	public void setAmount(String Amount) {
		this.Amount = Amount;
	}

	public void setTransaction(String Transaction) {
		this.Transaction = Transaction;
	}

	public String getTransaction() {
		return Transaction;
	}

	public void setTotalCharged(String TotalCharged) {
		this.TotalCharged = TotalCharged;
	}

	public String getTotalCharged() {
		return TotalCharged;
	}

	public String getProductId() {
		return ProductId;
	}

	public void setProductId(String ProductId) {
		this.ProductId = ProductId;
	}

	public String getCategory() {
		return Category;
	}

	public void setCategory(String Category) {
		this.Category = Category;
	}

	public String getDetails() {
		return Details;
	}

	public void setDetails(String Details) {
		this.Details = Details;
	}

	public String getDateTime() {
		return DateTime;
	}

	public void setDateTime(String DateTime) {
		this.DateTime = DateTime;
	}

	public String getType() {
		return Type;
	}

	public void setType(String Type) {
		this.Type = Type;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String Account) {
		this.Account = Account;
	}

	public String getTaxAmount() {
		return TaxAmount;
	}

	public void setTaxAmount(String TaxAmount) {
		this.TaxAmount = TaxAmount;
	}

	public String getCreditCard() {
		return CreditCard;
	}

	public void setCreditCard(String CreditCard) {
		this.CreditCard = CreditCard;
	}

	public String getOperationType() {
		return OperationType;
	}

	public void setOperationType(String OperationType) {
		this.OperationType = OperationType;
	}

	@Override
	public String toString() {
		// The text includes twelve fields and leaves out Service, Telephone, Reference,
		// TransactionType, ProductId, Category and Details, so read those through their getters.
		return "ClassPojo [Status = " + Status + ", Amount = " + Amount + ", Transaction = " + Transaction
				+ ", TotalCharged = " + TotalCharged + ", DateTime = " + DateTime + ", Type = " + Type + ", Account = "
				+ Account + ", TaxAmount = " + TaxAmount + ", CreditCard = " + CreditCard + ", OperationType = "
				+ OperationType + ", Operator = " + Operator + ", Result = " + Result + "]";
	}
}
