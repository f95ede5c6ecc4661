package com.elvalio.itelmobiledialer.recharge;

/**
 * Holder of the saved card entry type. The card recharge screen declares a list of entries but
 * gets its saved cards as responsemodels.Card, so no entry is ever made.
 */
public class XmlParserSavedCreditCards {

    public static class CardEntry {
    }
}
