/*
 * Builds analytics event payloads for the dialer's top-up, login, call, registration, promotion,
 * checkout and product-list flows and hands them to the Segment Analytics client. Callers get one
 * shared instance from getInstance, which wraps the client created from the first Context passed
 * in; that client field is the only state the methods share. A sender method builds a new
 * Properties map for its event and fills it with caller values, "none" placeholders, usually the
 * source_name tag and a category. Events reach the client through track with an event name, or
 * through screen for screen views.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.topup.TigoTopUpProducts;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AnalyticsUtil {
    public static final String CATEGORY = "category";
    /**
     * Sent under SOURCE_NAME_TAG; some methods write the literal key "source_name", which equals
     * SOURCE_NAME_TAG, so both spellings set the same single entry.
     */
    public static final String SOURCE_NAME = "Internacional-US-Android";
    public static final String SOURCE_NAME_TAG = "source_name";
    private static final String TAG = "AnalyticsUtil";

    public static final String CATEGORY_CALL_DATA = "call_data";
    public static final String CATEGORY_REGISTER = "Register";
    private static final String CATEGORY_LOGIN = "Login";
    public static final String CATEGORY_USER_SETTINGS = "User settings";
    public static final String CATEGORY_PRODUCTS = "Products";
    public static final String CATEGORY_PAYMENT_SETTINGS = "Payment Settings";
    private static final String CATEGORY_PRODUCTS_CHECKOUT = "Product Checkout";
    public static final String CATEGORY_PROMOTIONS = "Promotions";
    public static final String CATEGORY_ERROR = "Errors";
    private static final String CATEGORY_TOPUP = "Top-Up";
    public static final String CATEGORY_APP_STATE = "App State";
    public static final String CATEGORY_CALL_RATES = "Call rates";
    public static final String CATEGORY_INTERACTIVE_ACTION = "Interactive action";
    /**
     * Placeholder put into payload fields the caller supplies no value for, such as promotion,
     * order and checkout ids and positions.
     */
    private static final String NONE = "none";
    /**
     * Client behind every track and screen call; assigned once in the constructor.
     */
    private Analytics analytics;
    private static AnalyticsUtil analyticsUtil;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so only the
     * first caller's Context reaches Analytics.with and later contexts are ignored.
     */
    public static AnalyticsUtil getInstance(Context context) {
        if (analyticsUtil == null)
            analyticsUtil = new AnalyticsUtil(context);
        return analyticsUtil;
    }

    private AnalyticsUtil(Context context) {
        analytics = Analytics.with(context);
    }

    public void sendTopUpClickedEvent(String paymentMethod) {
        Properties properties = new Properties();
        properties.put("payment_method", paymentMethod);
        properties.putCategory(CATEGORY_TOPUP);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        analytics.track("Top-Up Clicked", properties);
    }

    /**
     * Unlike the four-argument overload, this one sets no category, so the event carries only
     * payment_method and source_name.
     */
    public void sendTopUpStartedEvent(String paymentMethod) {
        Properties properties = new Properties();
        properties.put("payment_method", paymentMethod);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        analytics.track("Top-Up Started", properties);
    }

    /**
     * Adds price, product id and target URL to the payment method and files the event under the
     * Top-Up category.
     */
    public void sendTopUpStartedEvent(String paymentMethod, String price, String productId, String targetUrl) {
        Properties properties = new Properties();
        properties.put("payment_method", paymentMethod);
        properties.put("price", price);
        properties.put("product_id", productId);
        properties.put("target_url", targetUrl);
        properties.putCategory(CATEGORY_TOPUP);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        analytics.track("Top-Up Started", properties);
    }

    public void sendCountrySelectedEvent(String countryCode) {
        Properties properties = new Properties();
        properties.putName(countryCode);
        properties.putCategory(CATEGORY_LOGIN);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
    }

    public void sendLoginVerificationClickEvent(String phoneNumber, String countryCode) {
        Properties properties = new Properties();
        properties.put("Verification_category", countryCode);
        properties.putCategory(CATEGORY_LOGIN);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
    }

    /**
     * Values are stored as the strings given, with no parsing of duration or date.
     */
    public void sendCallEvent(String duration, String Date, String contactNumber, String userNumber, String contactCountry_code) {
        Properties properties = new Properties();
        properties.putCategory(CATEGORY_CALL_DATA);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("minutesCall", duration);
        properties.put("dateCall", Date);
        properties.put("msisdn", userNumber);
        properties.put("contact_msisdn", contactNumber);
        properties.put("country_code", contactCountry_code);
        // The category constant doubles as the event name, so the event is tracked as "call_data".
        analytics.track(CATEGORY_CALL_DATA, properties);
    }

    /**
     * Puts one caller-chosen key/value pair; because the source_name tag is put afterwards, a key
     * of "source_name" has its value replaced by SOURCE_NAME.
     */
    public void sendEvent(String name, String key, String value, String category) {
        Properties properties = new Properties();
        properties.put(key, value);
        properties.putCategory(category);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        analytics.track(name, properties);
    }

    /**
     * Sends only the source tag and the given category, with no extra properties.
     */
    public void sendEvent(String name, String category) {
        Properties properties = new Properties();
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.putCategory(category);
        analytics.track(name, properties);
    }

    /**
     * Sends no category, only the source tag.
     */
    public void sendEvent(String eventName) {
        Properties properties = new Properties();
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        analytics.track(eventName, properties);
    }

    /**
     * Records the failure reason and the number as entered under the Errors category.
     */
    public void sendLoginFailedEvent(String msg, String number) {
        Properties properties = new Properties();
        properties.put("reason", msg);
        properties.put("input_msisdn", number);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.putCategory(CATEGORY_ERROR);
        analytics.track("Login Failed", properties);
    }

    public void sendOrderCompleted() {
    }

    /**
     * The source argument is used as the event name and the entry's top-up fields become the
     * properties.
     */
    public void sendTopUpEditResendClickEvent(String source, CallLogEntry entry) {
        Properties properties = new Properties();
        properties.put("transactionId", entry.transactionId);
        properties.put("phoneNumber", entry.number);
        // A topUpStatus of "1" maps to the successful label and any other value to the failed one;
        // a null topUpStatus would make equals throw a NullPointerException.
        properties.put("transactionStatus", entry.topUpStatus.equals("1") ? "SUCCESSFUL TRANSACTION" : "FAILED TRANSACTION");
        properties.put("productName", entry.topUpProdName);
        properties.put("productName", entry.topUpProdName);
        properties.put("amount", entry.topUpAmount);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("details", entry.topUpDetails);
        properties.put("validity", entry.topUpValidity);
        // entry.time is read as epoch milliseconds and formatted in the default time zone and
        // locale as a 24-hour hour and minutes, an AM/PM marker, then month/day/year.
        properties.put("date", new SimpleDateFormat("HH:mm a MM/dd/yyyy").format(new Date(entry.time)));
        properties.putCategory(CATEGORY_PRODUCTS);
        analytics.track(source, properties);
    }

    public void sendRechargeStartedEvent(String source, String paymentMethod) {
        Properties properties = new Properties();
        properties.put("step_name", "SELECT_PAYMENT_METHOD");
        properties.put("source_name", SOURCE_NAME);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("payment_method", paymentMethod);
        properties.putCategory(CATEGORY_PAYMENT_SETTINGS);
    }

    public void sendCardSelectedAmountEvent(String source, String cardName, String amount) {
        Properties properties = new Properties();
        properties.put("step_name", "SELECT_PAYMENT_METHOD");
        properties.put("source_name", SOURCE_NAME);
        properties.put("payment_method", cardName);
        properties.put("price", amount);
    }

    /**
     * Screen call with a null category, so only the screen name and source tag identify the view.
     */
    public void sendScreenEvent(String screenName) {
        Properties properties = new Properties();
        properties.put("source_name", SOURCE_NAME);
        analytics.screen(null, screenName, properties);
    }

    /**
     * Same as sendScreenEvent but also carries the promotion type.
     */
    public void sendScreenEventPromo(String screenName,String promoType) {
        Properties properties = new Properties();
        properties.put("source_name", SOURCE_NAME);
        properties.put("promo_type",promoType);
        analytics.screen(null, screenName, properties);
    }

    /**
     * The source argument becomes the event name; status and description are passed through
     * unchanged under the Register category.
     */
    public void sendRegistrationVerificationEvent(String source, String status, String description) {
        Properties properties = new Properties();
        properties.put("verificationStatus", status);
        properties.put("verificationDescription", description);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.putCategory(CATEGORY_REGISTER);
        analytics.track(source, properties);
    }

    /**
     * Only the product id is real; promotion id, creative, name and position are all filled with
     * the placeholder.
     */
    public void sendPromomotionClickedEvent(String id) {
        Properties properties = new Properties();
        properties.put("promotion_id", NONE);
        properties.put("creative", NONE);
        properties.put("source_name", SOURCE_NAME);
        properties.put("name", NONE);
        properties.put("position", NONE);
        properties.put("product_id", id);
        properties.putCategory(CATEGORY_PROMOTIONS);
        analytics.track("Promotion Clicked", properties);
    }

    public void sendPromoViewed(String id) {
        Properties properties = new Properties();
        properties.put("source_name", SOURCE_NAME);
        properties.putCategory(CATEGORY_PROMOTIONS);
        properties.put("name", NONE);
        properties.put("position", NONE);
        properties.put("promotion_id", NONE);
        properties.put("creative", NONE);
        properties.put("product_id", id);
    }

    /**
     * Describes one product through flattened "products[]."-prefixed keys rather than a nested
     * list; quantity and the products[] count are fixed at "1" and currency at USD, while order,
     * checkout, value and revenue are placeholders.
     */
    public void sendCheckOutEvent(String source, String product_id, String category, String name, String amount, String payment_method_type) {
        Properties properties = new Properties();
        properties.put("order_id", NONE);
        properties.put("checkout_id", NONE);
        properties.put("value", NONE);
        properties.put("revenue", NONE);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("currency", "USD");
        properties.put("products[]", "1");
        properties.put("products[].product_id", product_id);
        properties.put("products[].category", category);
        properties.put("products[].name", name);
        properties.put("products[].brand", NONE);
        properties.put("products[].variant", NONE);
        properties.put("products[].price", amount);
        properties.put("products[].quantity", "1");
        properties.put("products[].currency", "USD");
        properties.put("payment_method", payment_method_type);
        properties.putCategory(CATEGORY_PRODUCTS_CHECKOUT);
        // The source argument is the event name, so one builder serves several checkout events.
        analytics.track(source, properties);
    }

    /**
     * The payload holds product id, total price and payment method under the Top-Up category,
     * tracked as "Top-Up Completed".
     */
    public void sendTopUpCompleteEvent(String transactionId, String productID, String name, String category, String totalPrice, String payment_method_type) {
        Properties properties = new Properties();
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("product_id", productID);
        properties.put("price", totalPrice);
        properties.put("payment_method", payment_method_type);
        properties.putCategory(CATEGORY_TOPUP);
        analytics.track("Top-Up Completed", properties);
    }

    public void sendCheckoutStepViewEvent() {
        Properties properties = new Properties();
        properties.put("checkout_id", NONE);
        properties.put("order_id", NONE);
        properties.put("step", NONE);
        properties.put("step_name", "SELECT_PAYMENT_METHOD");
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("payment_method", "PIN, PAY_PAL, DEBIT_CARD, CREDIT_CARD");
        properties.put("payment_methods[].name", NONE);
        properties.put("payment_methods[].price", NONE);
        properties.putCategory(CATEGORY_PRODUCTS_CHECKOUT);
    }

    /**
     * Reports the visible top-up list as comma-joined strings: product_id becomes products[], and
     * the filtered entries feed three parallel id, name and price strings. It needs a non-empty
     * products list, since get(size - 1) throws IndexOutOfBoundsException on an empty one, and at
     * least two ids, since a negative end index makes copyOfRange throw IllegalArgumentException.
     */
    public void sendProductListViewed(String listId, String[] product_id, ArrayList<TigoTopUpProducts> products) {
        ArrayList<TigoTopUpProducts> filteredProduct = new ArrayList<>();
        // Works on a copy so removing the last entry leaves the caller's list intact.
        filteredProduct.addAll(products);
        // drop the trailing placeholder entry
        if (filteredProduct.get(filteredProduct.size() - 1).getId().equals("-1")) {
            filteredProduct.remove(filteredProduct.size() - 1);
        }
        // Drops the last two ids whatever their values, e.g. {a, b, c, d} becomes {a, b} and is
        // joined as "a,b"; with exactly two ids the result is empty.
        product_id = Arrays.copyOfRange(product_id, 0, product_id.length - 2);
        Properties properties = new Properties();
        // list_id is fixed, while the listId argument is sent as products[].category.
        properties.put("list_id", "TOPUPLIST");
        properties.put("upsell_type", NONE);
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("enabled", "true");
        String ids = TextUtils.join(",", product_id);
        Log.d(TAG, "sendProductListViewed: " + ids);
        properties.put("products[]", ids);
        // The three arrays are indexed alike, so position i in each joined string refers to the
        // same product.
        String[] productId = new String[filteredProduct.size()];
        String[] productName = new String[filteredProduct.size()];
        String[] productPrice = new String[filteredProduct.size()];
        for (int i = 0; i < filteredProduct.size(); i++) {
            productId[i] = filteredProduct.get(i).getId();
            productName[i] = filteredProduct.get(i).getName();
            productPrice[i] = filteredProduct.get(i).getAmount();
        }
        properties.put("products[].category", listId);
        properties.put("products[].product_id", TextUtils.join(",", productId));
        properties.put("products[].name", TextUtils.join(",", productName));
        properties.put("products[].price", TextUtils.join(",", productPrice));
        properties.putCategory(CATEGORY_PRODUCTS);
        analytics.track("Product List Viewed", properties);
    }

    /**
     * The location argument fills both category and name; listPosition is passed through as given.
     */
    public void sendProductClicked(String location, String productId, String price, String listPosition) {
        Properties properties = new Properties();
        properties.put("productID", productId);
        properties.put("sku", NONE);

        properties.put("category", location);
        properties.put("name", location);
        properties.put("variant", NONE);
        properties.put("price", price);
        properties.put("currency", "USD");
        properties.put(SOURCE_NAME_TAG, SOURCE_NAME);
        properties.put("position", listPosition);
        properties.put("enabled", "true");
        properties.putCategory(CATEGORY_PRODUCTS);
        analytics.track("Product Clicked", properties);
    }
}
