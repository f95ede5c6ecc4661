package com.elvalio.itelmobiledialer.recharge.androidpay;

/**
 * The recharge being bought through the wallet: what it is, what it costs and which product it
 * stands for. Prices are in the currency's main unit, e.g. 5.0 for five dollars.
 */
public class ItemInfo {
    private String name;
    private double price;
    private long shippingPrice;
    private String currencyCode;
    private String sellerData;
    private String selectedProduct;

    public ItemInfo(String name, String description, double price, long shippingPrice, String currencyCode,
                    String sellerData, int imageResourceId, String selectedProduct) {
        // the description and image are for a wallet item line, which these requests do not send
        this.name = name;
        this.price = price;
        this.shippingPrice = shippingPrice;
        this.currencyCode = currencyCode;
        this.sellerData = sellerData;
        this.selectedProduct = selectedProduct;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public long getShippingPrice() {
        return shippingPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getSellerData() {
        return sellerData;
    }

    /**
     * The product id the recharge request names.
     */
    public String getSelectedProduct() {
        return selectedProduct;
    }
}
