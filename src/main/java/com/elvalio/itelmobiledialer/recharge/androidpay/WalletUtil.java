package com.elvalio.itelmobiledialer.recharge.androidpay;

import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;

import java.util.Locale;

/**
 * Builds the wallet requests for a recharge item: the masked wallet request that lets the user
 * pick a card, and the full wallet request that charges it.
 */
public class WalletUtil {

    public static MaskedWalletRequest createMaskedWalletRequest(ItemInfo itemInfo) {
        return createMaskedWalletRequest(itemInfo, null);
    }

    /**
     * The same request, asking the wallet for a network token made with the given parameters.
     */
    public static MaskedWalletRequest createTokenizedMaskedWalletRequest(ItemInfo itemInfo,
                                                                         PaymentMethodTokenizationParameters parameters) {
        return createMaskedWalletRequest(itemInfo, parameters);
    }

    private static MaskedWalletRequest createMaskedWalletRequest(ItemInfo itemInfo,
                                                                 PaymentMethodTokenizationParameters parameters) {
        MaskedWalletRequest.Builder builder = MaskedWalletRequest.newBuilder()
                .setMerchantName(itemInfo.getSellerData())
                .setCurrencyCode(itemInfo.getCurrencyCode())
                .setEstimatedTotalPrice(totalPrice(itemInfo));
        if (parameters != null) {
            builder.setPaymentMethodTokenizationParameters(parameters);
        }
        return builder.build();
    }

    /**
     * Charges the card the user chose in the masked wallet identified by googleTransactionId.
     */
    public static FullWalletRequest createFullWalletRequest(ItemInfo itemInfo, String googleTransactionId) {
        return FullWalletRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setCart(Cart.newBuilder()
                        .setCurrencyCode(itemInfo.getCurrencyCode())
                        .setTotalPrice(totalPrice(itemInfo))
                        .build())
                .build();
    }

    /**
     * Price plus shipping with two decimals and a dot, e.g. "5.00".
     */
    private static String totalPrice(ItemInfo itemInfo) {
        return String.format(Locale.US, "%.2f", itemInfo.getPrice() + itemInfo.getShippingPrice());
    }
}
