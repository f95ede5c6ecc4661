package com.elvalio.itelmobiledialer.recharge.androidpay;

/**
 * Holds the item of the wallet purchase in progress, so the wallet screens that follow one
 * another can read it back.
 */
public class MposTransaction {
    private static MposTransaction instance;

    private ItemInfo itemInfo;

    private MposTransaction() {
    }

    public static synchronized MposTransaction getInstance() {
        if (instance == null) {
            instance = new MposTransaction();
        }
        return instance;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    public void setItemInfo(ItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }
}
