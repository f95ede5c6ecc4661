/*
 * Stand-in for the operator's account database behind its account web service (see
 * AccountWebService): accounts with PIN and balance, profile, rates by dialled prefix, call
 * records, purchases, saved cards, access numbers, local numbers (DIDs) with their plans, and promotions.
 * Kept in memory; the switch stand-in shares it in-process (get()): one set of accounts (with
 * their SIP passwords), balances and rates, the switch charging calls and SMS here.
 */
package standin.web;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountStore {

    public static class Account {
        public String user, pin, password, name = "", email = "", address = "", city = "", state = "", zip = "", country = "";
        public BigDecimal balance;
        public boolean optin = true;
        public String callerIdMode = "1", pushToken = "";
        public Did did;
        public final List<Card> cards = new ArrayList<>();
    }

    /** A card kept in the account's card file: type, last four digits, expiry MMYY. */
    public static class Card {
        public String id, type, last4, expiration;
    }

    public static class Rate {
        public final String prefix, country, description, dialCode;
        public final BigDecimal perMinute;

        Rate(String prefix, String country, String description, String dialCode, String perMinute) {
            this.prefix = prefix;
            this.country = country;
            this.description = description;
            this.dialCode = dialCode;
            this.perMinute = new BigDecimal(perMinute);
        }
    }

    public static class Call {
        public String id, user, destination;
        public int seconds = -1;
        public BigDecimal amount;
    }

    public static class Purchase {
        public String id, user, date, type, operationType, telephone, product, productId, details, operator, status, result;
        public BigDecimal amount;
    }

    public static class City {
        public final String id, name, countryId, country, areaCode;
        public final List<String> freeNumbers = new ArrayList<>();

        City(String id, String name, String countryId, String country, String areaCode, int count) {
            this.id = id;
            this.name = name;
            this.countryId = countryId;
            this.country = country;
            this.areaCode = areaCode;
            for (int i = 0; i < count; i++) freeNumbers.add(areaCode + "555010" + i);
        }
    }

    public static class Plan {
        public final String id, name, description;
        public final BigDecimal price;

        Plan(String id, String name, String description, String price) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.price = new BigDecimal(price);
        }
    }

    public static class Did {
        public String number, status, expires;
        public City city;
        public Plan plan;
    }

    public static class TopUpProduct {
        public final String id, name, description, period;
        public final BigDecimal amount, fee;

        TopUpProduct(String id, String name, String description, String period, String amount, String fee) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.period = period;
            this.amount = new BigDecimal(amount);
            this.fee = new BigDecimal(fee);
        }
    }

    private static AccountStore instance;

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Rate> rates = new ArrayList<>();
    public final Map<String, Call> calls = new LinkedHashMap<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public final List<String> accessNumbers = new ArrayList<>();
    public final Map<String, City> cities = new LinkedHashMap<>();
    public final Map<String, Plan> plans = new LinkedHashMap<>();
    public final Map<String, TopUpProduct> topUpProducts = new LinkedHashMap<>();
    /** pending sign-up codes by phone number, as the SMS would have carried them */
    public final Map<String, String> signupCodes = new LinkedHashMap<>();
    public final List<String> callbackRequests = new ArrayList<>();
    public final List<String> invitations = new ArrayList<>();
    private final Random random = new Random();
    private int sequence = 1000;

    public static synchronized AccountStore get() {
        if (instance == null) instance = new AccountStore();
        return instance;
    }

    private AccountStore() {
        // user:pin:balance, comma separated
        for (String a : System.getProperty("standin.web.accounts", "15555550101:1234:10.00,15555550102:5678:10.00").split(",")) {
            String[] f = a.trim().split(":");
            if (f.length == 3) addAccount(f[0], f[1], new BigDecimal(f[2])).country = "United States";
        }
        String[][] r = {
                {"1", "United States", "United States", "1", "0.010"},
                {"1809", "Dominican Republic", "Dominican Republic", "1809", "0.090"},
                {"1829", "Dominican Republic", "Dominican Republic Mobile", "1809", "0.120"},
                {"52", "Mexico", "Mexico", "52", "0.030"},
                {"521", "Mexico", "Mexico Mobile", "52", "0.050"},
                {"57", "Colombia", "Colombia", "57", "0.040"},
                {"573", "Colombia", "Colombia Mobile", "57", "0.060"},
                {"502", "Guatemala", "Guatemala", "502", "0.080"},
                {"503", "El Salvador", "El Salvador", "503", "0.090"},
                {"504", "Honduras", "Honduras", "504", "0.120"},
                {"505", "Nicaragua", "Nicaragua", "505", "0.150"},
                {"506", "Costa Rica", "Costa Rica", "506", "0.060"},
                {"507", "Panama", "Panama", "507", "0.070"},
                {"51", "Peru", "Peru", "51", "0.040"},
                {"54", "Argentina", "Argentina", "54", "0.050"},
                {"55", "Brazil", "Brazil", "55", "0.040"},
                {"56", "Chile", "Chile", "56", "0.040"},
                {"58", "Venezuela", "Venezuela", "58", "0.070"},
                {"591", "Bolivia", "Bolivia", "591", "0.110"},
                {"593", "Ecuador", "Ecuador", "593", "0.100"},
                {"595", "Paraguay", "Paraguay", "595", "0.090"},
                {"34", "Spain", "Spain", "34", "0.030"},
                {"44", "United Kingdom", "United Kingdom", "44", "0.030"},
                {"91", "India", "India", "91", "0.020"},
        };
        for (String[] x : r) rates.add(new Rate(x[0], x[1], x[2], x[3], x[4]));
        accessNumbers.add("13055550199");
        accessNumbers.add("12125550199");
        addCity(new City("101", "Miami", "1", "United States", "1305", 5));
        addCity(new City("102", "New York", "1", "United States", "1212", 5));
        addCity(new City("201", "Mexico City", "52", "Mexico", "5255", 5));
        addCity(new City("301", "Bogota", "57", "Colombia", "5716", 5));
        plans.put("11", new Plan("11", "Basic", "300 minutes of incoming calls", "4.99"));
        plans.put("12", new Plan("12", "Unlimited", "Unlimited incoming calls", "9.99"));
        String[][] t = {
                {"501", "Airtime", "Prepaid airtime", "30 days", "5.00", "0.50"},
                {"502", "Airtime", "Prepaid airtime", "30 days", "10.00", "0.75"},
                {"511", "Data", "1 GB mobile data", "7 days", "3.00", "0.30"},
                {"512", "Data", "5 GB mobile data", "30 days", "12.00", "0.90"},
        };
        for (String[] x : t) topUpProducts.put(x[0], new TopUpProduct(x[0], x[1], x[2], x[3], x[4], x[5]));
    }

    private void addCity(City c) {
        cities.put(c.id, c);
    }

    public synchronized Account addAccount(String user, String pin, BigDecimal balance) {
        Account a = new Account();
        a.user = user;
        a.pin = pin;
        a.balance = balance;
        accounts.put(user, a);
        return a;
    }

    /** The account when user and PIN match, else null. */
    public synchronized Account auth(String user, String pin) {
        Account a = accounts.get(user);
        return a != null && a.pin != null && a.pin.equals(pin) ? a : null;
    }

    /** The account whose number is the given one (same digits, or one ends with the other). */
    public synchronized Account findByNumber(String number) {
        String d = digits(number);
        if (d.length() < 4) return null;
        for (Account a : accounts.values()) {
            String u = digits(a.user);
            if (u.length() >= 4 && (u.endsWith(d) || d.endsWith(u))) return a;
        }
        return null;
    }

    /** Longest-prefix rate of an international number ("+", "00" and "011" exit codes dropped). */
    public Rate rateFor(String number) {
        String d = digits(number);
        if (d.startsWith("011")) d = d.substring(3);
        else if (d.startsWith("00")) d = d.substring(2);
        Rate best = null;
        for (Rate r : rates)
            if (d.startsWith(r.prefix) && d.length() > r.prefix.length() && (best == null || r.prefix.length() > best.prefix.length()))
                best = r;
        return best;
    }

    public synchronized Call newCall(Account a, String destination) {
        Call c = new Call();
        c.id = String.valueOf(++sequence);
        c.user = a.user;
        c.destination = digits(destination);
        calls.put(c.id, c);
        return c;
    }

    /**
     * A finished call as the switch saw it: charged at the destination's rate per second (rounded up
     * to the cent) and taken off the balance. It completes the caller's latest open call id for that
     * destination (or any open one), else it is recorded under a new id.
     */
    public synchronized Call recordCall(String user, String destination, int seconds) {
        Account a = findByNumber(user);
        if (a == null) return null;
        String d = digits(destination);
        Call open = null;
        for (Call c : calls.values())
            if (c.user.equals(a.user) && c.seconds < 0 && (open == null || c.destination.equals(d) || !open.destination.equals(d)))
                open = c;
        if (open == null) open = newCall(a, d);
        Rate r = rateFor(open.destination);
        open.seconds = seconds;
        open.amount = r == null ? BigDecimal.ZERO.setScale(2)
                : r.perMinute.multiply(BigDecimal.valueOf(seconds)).divide(BigDecimal.valueOf(60), 2, RoundingMode.UP);
        a.balance = a.balance.subtract(open.amount);
        return open;
    }

    /** Takes amount off the balance and records the purchase; null when the balance is too low. */
    public synchronized Purchase charge(Account a, BigDecimal amount, String type, String operationType, String telephone, String product, String details) {
        if (a.balance.compareTo(amount) < 0) return null;
        a.balance = a.balance.subtract(amount);
        Purchase p = new Purchase();
        p.id = String.valueOf(++sequence);
        p.user = a.user;
        // the form the app's recharge report orders and heads by day (ReportAdapter's MM-dd-yyyy)
        p.date = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date());
        p.type = type;
        p.operationType = operationType;
        p.telephone = telephone;
        p.product = product;
        p.details = details;
        p.amount = amount.setScale(2, RoundingMode.HALF_UP);
        p.status = "APPROVED";
        p.result = "0";
        purchases.add(p);
        return p;
    }

    public synchronized String newSignupCode(String user) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        signupCodes.put(user, code);
        return code;
    }

    public synchronized String nextId() {
        return String.valueOf(++sequence);
    }

    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String inDays(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }
}
