package com.elvalio.itelmobiledialer.recharge;

/**
 * Holder of the product entry type. The card recharge screen declares a list of entries but gets
 * its products as responsemodels.Product, so no entry is ever made.
 */
public class XmlParserProduct {

    public static class ProductEntry {
    }
}
