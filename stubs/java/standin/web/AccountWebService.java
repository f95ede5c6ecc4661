/*
 * Stand-in for the operator's account web service (the ".example" hosts the app posts to):
 * SOAP "mpmain" and "mpmainfull" (par01..par19 under the operation element), ASMX form posts to
 * ".../mpmain" and ".../mpmainfull", and the top-up SOAP service (GetTopUpInfo,
 * GetLastAttemptByPhoneNumber, PhoneNumberTest, MakeTopUp). HTTPS on 127.0.0.1:443; the app's JVM
 * reaches it through stubs/hosts and trusts the key pair in standin.web.keystore.
 * Answers are computed from AccountStore, which the switch stand-in shares. Payment operations
 * (card, PIN, auto recharge, wallet, PayPal) and the top-ups (MakeTopUp, *UTTRESENDPUR) are a
 * billing stand-in and always answer unpaid (a new card the user asks to keep
 * still goes into the card file, which *UTTLSTCC lists and *UTTUPDCC edits); sign-up (*UTNSTK)
 * and code check (*UTNVTK) are a sign-in stand-in: the code is printed here instead of sent by SMS.
 */
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.web.AccountStore.Account;
import standin.web.AccountStore.Call;
import standin.web.AccountStore.City;
import standin.web.AccountStore.Did;
import standin.web.AccountStore.Plan;
import standin.web.AccountStore.Purchase;
import standin.web.AccountStore.Rate;
import standin.web.AccountStore.TopUpProduct;

public class AccountWebService {

    private static final String PROMO_PAGE = "https://www.voiceapp.example/promo/";
    public static final String UNPAID = "Payment not processed: no payment processor is connected";
    private static HttpsServer server;
    private final AccountStore store = AccountStore.get();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("AccountWebService listening on https://127.0.0.1:443");
    }

    /** Starts the service once per JVM (tests call this in-process). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("standin.web.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.web.keystore", "target/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AccountWebService service = new AccountWebService();
        s.createContext("/", service::handle);
        s.start();
        server = s;
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String reply;
            if (ex.getRequestMethod().equals("GET")) {
                // the promotion pages the WebURL/ClickURL of *UTTCHECKPROMOS point at
                String[] pr = path.startsWith("/promo/") ? PROMOS.get(path.substring(7)) : null;
                byte[] page = pr == null ? new byte[0] : ("<html><body><h2>" + pr[0] + "</h2><p>" + pr[1] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(pr == null ? 404 : 200, page.length == 0 ? -1 : page.length);
                ex.getResponseBody().write(page);
                return;
            }
            if (type.contains("x-www-form-urlencoded")) {
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + mpmain(form(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply = soap(body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Reads the operation element under soap:Body and answers inside its Response/Result pair. */
    private String soap(byte[] body) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element op = firstElement(firstElement(root));
        Map<String, String> p = new HashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) p.put(n.getLocalName(), n.getTextContent());
        String name = op.getLocalName();
        // mpmain answers carry their payload inside <mpmainResult>; a top-up answer is its own <OpResult>
        String result = name.startsWith("mpmain") ? "<" + name + "Result>" + mpmain(p) + "</" + name + "Result>" : topUp(name, p);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + op.getNamespaceURI() + "\">" + result + "</" + name + "Response></soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("no element under " + parent.getNodeName());
    }

    // ---- XML building: payload root in no namespace, fields omitted when null ----

    private static String f(String name, Object value) {
        if (value == null) return "";
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + v + "</" + name + ">";
    }

    private static String el(String name, String... children) {
        return "<" + name + ">" + String.join("", children) + "</" + name + ">";
    }

    private static String root(String name, String... children) {
        return "<" + name + " xmlns=\"\">" + String.join("", children) + "</" + name + ">";
    }

    private static String error(String code, String message) {
        return root("Error", f("ErrorCode", code), f("Message", message));
    }

    private static String money(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.replaceAll("[^0-9.]", ""));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- mpmain / mpmainfull / form posts, dispatched on par01 ----

    private String mpmain(Map<String, String> p) {
        String op = p.getOrDefault("par01", "").trim();
        String user = p.getOrDefault("par03", ""), pin = p.getOrDefault("par04", "");
        System.out.println("AccountWebService " + op + " " + user);
        synchronized (store) {
            switch (op) {
                case "*UTNSTK":
                    return signup(p, user);
                case "*UTNVTK":
                    return verify(p, user);
                case "#CALLSUP":
                    store.callbackRequests.add(user);
                    return root("CALLSUP", f("ErrorCode", "1"), f("Message", "We will call you at " + user + " shortly."));
                case "#APPCOUNTRY":
                case "#LCC":
                    return countries();
                case "#PFRATES":
                    return fixedRates(user);
                case "#PDLIST":
                    StringBuilder pd = new StringBuilder();
                    for (String v : new String[]{"5.00", "10.00", "20.00"})
                        pd.append(el("Product", f("ProductID", "R" + v), f("ProductName", "$" + v), f("ProductPrice", v), f("ProductAmount", v)));
                    return root("PDLIST", pd.toString());
                case "#AUTORECMIN":
                    return autoRecValues("AUTORECMIN", 2, 5, 10);
                case "#AUTORECAMT":
                    return autoRecValues("AUTORECAMT", 10, 20, 30);
                case "#FAQ":
                    return root("FAQ", el("Faq", f("Question", "How is a call charged?"), f("Answer", "Per second at the rate of the destination, shown while you dial.")),
                            el("Faq", f("Question", "How do I add balance?"), f("Answer", "Open Recharge and choose a payment method.")));
                case "#SHAREDID":
                case "#INVITETEXT":
                    return invite(p, op);
                case "#CONTACTS":
                    return subscribers(p);
                case "$APILOG":
                    System.out.println("APILOG " + p);
                    return root("APILOG", f("ErrorCode", "0"));
                case "*UTTUPAPPTOKEN":
                    Account owner = store.findByNumber(pin); // par03 carries the token, par04 the user
                    if (owner == null) return error("-1", "Invalid account");
                    owner.pushToken = user;
                    return root("APPTOKEN", f("ErrorCode", "0"));
                case "*UTTMMPLSCCA":
                    saveCard(store.auth(user, pin), p);
                    return error("2", UNPAID);
                case "*UTTMMPLSGP":
                case "*UTTMMPLSPPA":
                case "*UTTMMPLSPNA":
                case "*UTTAUTOREC":
                    return error("2", UNPAID);
                case "*UTTCTRATE":
                    return ctRate(p.get("par08"));
            }
            Account a = store.auth(user, pin);
            if (a == null) return error("-1", "Invalid account or PIN");
            switch (op) {
                case "*UTTSBAL":
                    return shortBalance(a);
                case "*UTTBAL":
                    return root("BAL", f("ErrorCode", "1"), f("Account", a.user), f("Balance", money(a.balance)), f("Currency", "USD"));
                case "*UTTACO":
                    StringBuilder b = new StringBuilder();
                    for (String n : store.accessNumbers) b.append(f("AccessNumber", n));
                    return root("ACO", f("ErrorCode", "1"), b.toString());
                case "*UTTCALLID":
                case "*UTTSETDIALER":
                    return callId(a, p.get("par07"), op.equals("*UTTSETDIALER"));
                case "*UTTLASTCALL":
                    return lastCall(a, p.get("par08"));
                case "*UTTPURCHASES":
                    return purchases(a);
                case "*UTTRESENDPUR":
                    return resend(a, p.get("par08"));
                case "*UTTPROFILE":
                    return root("PROFILE", f("Contact", a.name), f("Email", a.email), f("Address1", a.address), f("Phone1", a.user),
                            f("City", a.city), f("State", a.state), f("ZipCode", a.zip), f("Country", a.country));
                case "*UTTUPDMASTER":
                    return updateProfile(a, p);
                case "*UTTCHECKPROMOS":
                    if ("OPT".equals(p.get("par07"))) {
                        a.optin = !a.optin;
                        return root("CHECKPROMOS", f("ErrorCode", "1"), f("Optin", a.optin ? "y" : "n"),
                                f("Message", a.optin ? "You will receive our promotions." : "You will no longer receive our promotions."));
                    }
                    return promo(p.getOrDefault("par09", ""), a.optin ? "y" : "n");
                case "*UTTDISPCID":
                    a.callerIdMode = p.getOrDefault("par07", "0");
                    // as the app sends it: 1 its own number, 0 private, 2 its local number
                    String[] modes = {"hidden", "your mobile number", "your local number"};
                    int m = "1".equals(a.callerIdMode) ? 1 : "2".equals(a.callerIdMode) ? 2 : 0;
                    return root("DISPCID", el("DisplayCaller", f("ErrorCode", "0"), f("Message", "Caller ID shows " + modes[m])));
                case "*UTTLSTCC":
                    StringBuilder cards = new StringBuilder();
                    for (AccountStore.Card cc : a.cards)
                        cards.append(el("Card", f("Description", cc.type + " xxxx-" + cc.last4), f("CardfileID", cc.id), f("Type", cc.type),
                                f("CreditCard", cc.last4), f("Expiration", cc.expiration)));
                    return root("CARDS", cards.toString());
                case "*UTTUPDCC":
                    return updateCard(a, p);
                case "*UTTTRANSFERCHECK":
                case "*UTTSENDTRANSFER":
                    return transfer(a, p.get("par07"), p.get("par08"), op.equals("*UTTSENDTRANSFER"));
                case "*UTTDIDINFO":
                    return didInfo(a);
                case "*UTTDIDCOUNTRY":
                    StringBuilder c = new StringBuilder();
                    Set<String> seen = new LinkedHashSet<>();
                    for (City city : store.cities.values())
                        if (seen.add(city.countryId)) c.append(el("Country", f("ID", city.countryId), f("Name", city.country)));
                    return root("DIDCOUNTRY", c.toString());
                case "*UTTDIDCITY":
                    StringBuilder ci = new StringBuilder();
                    for (City city : store.cities.values())
                        if (city.countryId.equals(p.get("par07")))
                            ci.append(el("City", f("CityID", city.id), f("Name", city.name), f("Description", city.name + ", " + city.country),
                                    f("CountryID", city.countryId), f("Country", city.country)));
                    return root("DIDCITY", ci.toString());
                case "*UTTDIDPLAN":
                    return store.cities.containsKey(p.get("par07")) ? plans(null) : root("DIDPLAN");
                case "*UTTDIDPLANCHGSEL":
                    // the plans to change to, and the cancel entry (PlanID CANPLAN) the details screen looks for
                    return a.did != null && a.did.number.equals(AccountStore.digits(p.get("par07")))
                            ? plans(a.did.plan).replace("</DIDPLAN>", el("Plan", f("PlanID", "CANPLAN"), f("Name", "Cancel"),
                            f("Description", "Cancel the local number"), f("Price", "0.00"), f("Category", "Cancel")) + "</DIDPLAN>") : root("DIDPLAN");
                case "*UTTDIDLIST":
                    City city = store.cities.get(p.get("par07"));
                    StringBuilder l = new StringBuilder();
                    if (city != null)
                        for (String n : city.freeNumbers) l.append(el("Did", f("Number", n), f("City", city.name), f("CityID", city.id)));
                    return root("DIDLIST", l.toString());
                case "*UTTDIDASSIGN":
                    return didAssign(a, p.get("par08"), p.get("par09"));
                case "*UTTDIDCHANGEPLAN":
                    return root("DIDCHANGEPLAN", didChangePlan(a, p.get("par07"), p.get("par08")));
                case "*UTTDIDRENEW":
                    return didRenew(a, p.get("par07"));
            }
            return error("-2", "Unknown operation " + op);
        }
    }

    private String signup(Map<String, String> p, String user) {
        if (AccountStore.digits(user).length() < 4) return root("STK", f("ErrorCode", "0"), f("Message", "Invalid phone number"));
        String code = store.newSignupCode(user);
        // the SMS this would send; the user types the code
        System.out.println("SMS to " + user + ": your verification code is " + code);
        Account a = store.accounts.get(user);
        if (a == null) a = store.addAccount(user, null, BigDecimal.ZERO); // no PIN until the code is checked
        a.name = p.getOrDefault("par07", a.name);
        a.email = p.getOrDefault("par09", a.email);
        for (Rate r : store.rates)
            if (r.dialCode.equals(AccountStore.digits(p.get("par08")))) a.country = r.country;
        return root("STK", f("ErrorCode", "1"), f("Message", "A verification code was sent to " + user));
    }

    private String verify(Map<String, String> p, String user) {
        String code = p.getOrDefault("par07", "");
        if (code.isEmpty() || !code.equals(store.signupCodes.get(user)))
            return root("VTK", f("ErrorCode", "0"), f("Message", "The verification code is not valid"));
        store.signupCodes.remove(user);
        Account a = store.accounts.get(user);
        boolean isNew = a.pin == null;
        a.pin = code;
        if (isNew) a.balance = new BigDecimal(System.getProperty("standin.web.signupCredit", "1.00"));
        a.pushToken = p.getOrDefault("par09", "");
        // the operator provisions the SIP account, with the password the app derives from the code
        if (code.length() >= 3 && user.length() >= 4)
            a.password = "A" + user.substring(user.length() - 4) + "#r" + code.substring(0, 3);
        return root("VTK", f("ErrorCode", "1"), f("Message", isNew ? "Welcome! Your account " + user + " is ready with $" + money(a.balance) + " of credit." : ""),
                f("ServerDate", AccountStore.now()), f("Telephone", user));
    }

    private String countries() {
        StringBuilder b = new StringBuilder();
        Set<String> seen = new LinkedHashSet<>();
        for (Rate r : store.rates)
            if (seen.add(r.country)) b.append(el("Country", f("Name", r.country), f("CountryID", String.valueOf(seen.size())), f("CountryCode", r.dialCode)));
        return root("COUNTRIES", b.toString());
    }

    /** The popular destinations (a country's base rate), or with a country code (par03) that country's destinations. */
    private String fixedRates(String countryCode) {
        StringBuilder b = new StringBuilder();
        for (Rate r : store.rates)
            if (countryCode.isEmpty() ? r.prefix.equals(r.dialCode) : r.dialCode.equals(countryCode))
                b.append(el("Destination", f("Description", r.description), f("CountryCode", r.dialCode), f("BreakCode", r.prefix), f("Rate", r.perMinute.toPlainString())));
        return root("PFRATES", b.toString());
    }

    private String ctRate(String number) {
        Rate r = store.rateFor(number);
        if (r == null) return root("CTRATE", el("Destination", f("Message", "Unknown destination")));
        return root("CTRATE", el("Destination", f("CountryName", "Country: " + r.country), f("CountryCode", r.dialCode),
                f("Rate", r.perMinute.toPlainString()), f("Message", r.description + " $" + r.perMinute.toPlainString() + "/min")));
    }

    private String shortBalance(Account a) {
        int s = a.balance.compareTo(new BigDecimal("1.00")) < 0 ? 0 : a.balance.compareTo(new BigDecimal("5.00")) < 0 ? 1 : 2;
        return root("SBAL", f("ErrorCode", "0"), f("Balance", money(a.balance)), f("Color", new String[]{"red", "yellow", "green"}[s]),
                f("Status", new String[]{"Recharge now", "Low balance", "Active"}[s]));
    }

    private static String autoRecValues(String name, int... values) {
        StringBuilder b = new StringBuilder();
        for (int v : values) b.append(el("Value", f("Value", v + ".00"), f("FormatedValue", "$" + v + ".00")));
        return root(name, b.toString());
    }

    /** Promotions by kind: text, message, call to action (LOAD: TOPUP/RECHARGE/DIAL; TOPUP: a page). */
    private static final Map<String, String[]> PROMOS = new HashMap<>();

    static {
        PROMOS.put("LOAD", new String[]{"Call Mexico for $0.03/min", "Dial any Mexican number now.", "DIAL"});
        PROMOS.put("REFER", new String[]{"Invite your friends. ", "Each friend who signs up gets $1.00 of credit.", null});
        PROMOS.put("TOPUP", new String[]{"Top up any mobile in 20 countries", "From your balance, in seconds.", PROMO_PAGE + "TOPUP"});
    }

    private String promo(String kind, String optin) {
        String[] pr = PROMOS.get(kind);
        if (pr == null) return root("CHECKPROMOS", f("ErrorCode", "1"), f("Message", "No promotion"), f("Optin", optin));
        return root("CHECKPROMOS", f("ErrorCode", "0"), f("PromoText", pr[0]), f("Message", pr[1]), f("WebURL", PROMO_PAGE + kind),
                f("ClickURL", pr[2]), f("Optin", optin));
    }

    private String callId(Account a, String number, boolean callThrough) {
        String tag = callThrough ? "SETDIALER" : "CALLID";
        Rate r = store.rateFor(number);
        if (r == null) return root(tag, f("ErrorCode", "3"), f("Message", "Calls to " + number + " are not supported"));
        if (a.balance.compareTo(r.perMinute) < 0)
            return root(tag, f("ErrorCode", "2"), f("Message", "Your balance of $" + money(a.balance) + " is not enough for this call. Please recharge."));
        Call c = store.newCall(a, number);
        long minutes = a.balance.divide(r.perMinute, 0, RoundingMode.DOWN).longValue();
        return root(tag, f("ErrorCode", "0"), f("CallID", c.id), f("Account", a.user), f("Telephone", c.destination),
                callThrough ? f("AccessNumber", store.accessNumbers.get(0)) : "", callThrough ? f("Destination", c.destination) : "",
                f("Message", "You can talk up to " + minutes + " minutes to " + r.description));
    }

    private String lastCall(Account a, String callId) {
        Call c = store.calls.get(callId);
        if (c == null || !c.user.equals(a.user)) return root("LASTCALL", f("ErrorCode", "1"), f("Message", "Unknown call " + callId));
        if (c.seconds < 0) return root("LASTCALL", f("ErrorCode", "1"), f("Message", "No record of call " + callId));
        return root("LASTCALL", f("ErrorCode", "0"), f("Amount", money(c.amount)),
                f("TotalMinutes", BigDecimal.valueOf(c.seconds).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP).toPlainString()),
                f("Destination", c.destination), f("Message", "Call cost $" + money(c.amount)));
    }

    private String purchases(Account a) {
        StringBuilder b = new StringBuilder();
        for (int i = store.purchases.size() - 1; i >= 0; i--) {
            Purchase p = store.purchases.get(i);
            if (p.user.equals(a.user))
                b.append(el("Purchase", f("Transaction", p.id), f("Account", a.user), f("DateTime", p.date), f("Type", p.type),
                        f("OperationType", p.operationType), f("TransactionType", p.product), f("ProductId", p.productId),
                        f("Telephone", p.telephone), f("Amount", money(p.amount)), f("TaxAmount", "0.00"), f("TotalCharged", money(p.amount)),
                        f("Details", p.details), f("Operator", p.operator), f("Service", p.type), f("Status", p.status), f("Result", p.result)));
        }
        return root("PURCHASES", b.toString());
    }

    /** Repeats a top-up from the history: a top-up is billing, so it answers unpaid and charges nothing. */
    private String resend(Account a, String id) {
        Purchase old = null;
        for (Purchase p : store.purchases) if (p.user.equals(a.user) && p.id.equals(id)) old = p;
        if (old == null || !"30".equals(old.operationType))
            return root("MMPLS", el("Resend", f("ErrorCode", "3"), f("Message", "Purchase " + id + " cannot be sent again")));
        return root("MMPLS", el("Resend", f("ErrorCode", "2"), f("Message", UNPAID)));
    }

    private String updateProfile(Account a, Map<String, String> p) {
        a.name = p.getOrDefault("par07", a.name);
        a.email = p.getOrDefault("par10", a.email);
        String addr = p.getOrDefault("par08", "");
        int i = addr.indexOf(",,");
        if (i >= 0) {
            a.address = addr.substring(0, i);
            String[] rest = (addr.substring(i + 2) + ",,,,").split(",", -1);
            a.city = rest[0];
            a.state = rest[1];
            a.zip = rest[2];
            a.country = rest[3];
        }
        return root("UPDMASTER", f("ErrorCode", "1"), f("Message", "Your profile was updated"));
    }

    /**
     * A new card (par14 "number,cvv,MMYY") asked to be kept (par18 "1") goes into the card file,
     * which holds cards apart from any charge.
     */
    private void saveCard(Account a, Map<String, String> p) {
        String[] card = p.getOrDefault("par14", "").split(",");
        if (a == null || !"1".equals(p.get("par18")) || card.length != 3 || card[0].length() < 12) return;
        AccountStore.Card c = new AccountStore.Card();
        c.id = store.nextId();
        c.type = card[0].startsWith("4") ? "VISA" : card[0].startsWith("5") ? "MASTERCARD" : card[0].startsWith("3") ? "AMEX" : "CARD";
        c.last4 = card[0].substring(card[0].length() - 4);
        c.expiration = card[2];
        a.cards.add(c);
    }

    /** Deletes the card par08, or with a CVV (par09) and expiry MMYY (par10) updates its expiry. */
    private String updateCard(Account a, Map<String, String> p) {
        AccountStore.Card card = null;
        for (AccountStore.Card c : a.cards) if (c.id.equals(p.get("par08"))) card = c;
        if (card == null) return root("UPDCC", f("ErrorCode", "2"), f("Message", "Card " + p.getOrDefault("par08", "") + " not found"));
        String cvv = p.get("par09"), expiry = p.get("par10");
        if (cvv == null && expiry == null) {
            a.cards.remove(card);
            return root("UPDCC", f("ErrorCode", "1"), f("Message", "Card xxxx-" + card.last4 + " removed"));
        }
        if (cvv == null || !cvv.matches("\\d{3,4}") || expiry == null || !expiry.matches("(0[1-9]|1[0-2])\\d\\d"))
            return root("UPDCC", f("ErrorCode", "3"), f("Message", "Invalid security code or expiry date"));
        card.expiration = expiry;
        return root("UPDCC", f("ErrorCode", "1"), f("Message", "Card xxxx-" + card.last4 + " now expires " + expiry.substring(0, 2) + "/" + expiry.substring(2)));
    }

    private String transfer(Account a, String receiver, String value, boolean send) {
        String tag = send ? "SENDTRANSFER" : "TRANSFERCHECK";
        Account to = store.findByNumber(receiver);
        BigDecimal amt = amount(value == null ? "" : value);
        String code, message;
        if (to == null) {
            code = "3";
            message = "The number " + receiver + " has no account";
        } else if (to == a) {
            code = "4";
            message = "You cannot transfer credit to yourself";
        } else if (amt == null || amt.signum() <= 0) {
            code = "5";
            message = "Invalid amount";
        } else if (a.balance.compareTo(amt) < 0) {
            code = "2";
            message = "Your balance of $" + money(a.balance) + " is not enough";
        } else if (!send) {
            code = "0";
            message = "Transfer $" + money(amt) + " to " + to.user + "?";
        } else {
            store.charge(a, amt, "Transfer", "20", to.user, "Credit transfer", "Credit sent to " + to.user);
            to.balance = to.balance.add(amt);
            code = "0";
            message = "$" + money(amt) + " was sent to " + to.user;
        }
        return root(tag, f("ErrorCode", code), f("Message", message), f("From", a.user), f("To", to == null ? receiver : to.user),
                f("Amount", amt == null ? value : money(amt)));
    }

    private String invite(Map<String, String> p, String op) {
        int count = 0;
        for (int i = 4; i <= 10; i++)
            for (String n : p.getOrDefault(String.format("par%02d", i), "").split(","))
                if (!n.isEmpty()) {
                    store.invitations.add(op + " " + p.get("par03") + " -> " + n);
                    count++;
                }
        return root("INVITE", f("ErrorCode", count > 0 ? "1" : "0"), f("Message", count + " invitations sent"));
    }

    /** #CONTACTS: each number of par04..par20 comes back in its <PARnn> block, marked Y when it has an account. */
    private String subscribers(Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        for (int i = 4; i <= 20; i++) {
            String key = String.format("par%02d", i);
            if (!p.containsKey(key)) continue;
            StringBuilder list = new StringBuilder();
            for (String n : p.get(key).split(","))
                if (!n.isEmpty()) list.append(n).append(store.findByNumber(n) != null ? "Y" : "N").append(',');
            b.append(f(key.toUpperCase(), list.toString()));
        }
        return root("CONTACTS", f("ErrorCode", "1"), b.toString());
    }

    // ---- local numbers ----

    private String plans(Plan except) {
        StringBuilder b = new StringBuilder();
        for (Plan pl : store.plans.values())
            if (pl != except)
                b.append(el("Plan", f("PlanID", pl.id), f("Name", pl.name), f("Description", pl.description), f("Price", money(pl.price)), f("Category", "Monthly")));
        return root("DIDPLAN", b.toString());
    }

    private String didInfo(Account a) {
        Did d = a.did;
        if (d == null) return root("DIDINFO", f("ErrorCode", "1"));
        if ("Active".equals(d.status) && d.expires.compareTo(AccountStore.inDays(0)) < 0) d.status = "Expired";
        return root("DIDINFO", f("ErrorCode", "0"), f("Account", a.user), f("DID", "+" + d.number), f("DIDNumber", d.number),
                f("Plan", d.plan.name), f("ProductID", d.plan.id), f("Expires", d.expires), f("Status", d.status),
                f("Country", d.city.country), f("CountryCode", d.city.countryId), f("City", d.city.name));
    }

    private String didAssign(Account a, String planId, String cityId) {
        Plan plan = store.plans.get(planId);
        City city = store.cities.get(cityId);
        if (a.did != null && !"Cancelled".equals(a.did.status))
            return root("DIDASSIGN", f("ErrorCode", "4"), f("Message", "You already have the local number +" + a.did.number));
        if (plan == null || city == null) return root("DIDASSIGN", f("ErrorCode", "3"), f("Message", "Unknown plan or city"));
        if (city.freeNumbers.isEmpty()) return root("DIDASSIGN", f("ErrorCode", "5"), f("Message", "No local numbers left in " + city.name));
        Purchase p = store.charge(a, plan.price, "Local number", "9", city.freeNumbers.get(0), plan.name, plan.name + " plan in " + city.name);
        if (p == null) return root("DIDASSIGN", f("ErrorCode", "2"), f("Message", "Your balance is not enough for the " + plan.name + " plan"));
        Did d = new Did();
        d.number = city.freeNumbers.remove(0);
        d.city = city;
        d.plan = plan;
        d.status = "Active";
        d.expires = AccountStore.inDays(30);
        a.did = d;
        p.productId = plan.id;
        return root("DIDASSIGN", f("ErrorCode", "0"), f("TransactionID", p.id), f("Account", a.user), f("DID", "+" + d.number),
                f("Plan", plan.name), f("Expires", d.expires), f("Status", d.status), f("Message", "Your local number is +" + d.number));
    }

    private String didChangePlan(Account a, String number, String planId) {
        Did d = a.did;
        if (d == null || !d.number.equals(AccountStore.digits(number)))
            return el("DIDChange", f("ErrorCode", "3"), f("Message", "Unknown local number " + number));
        if ("CANPLAN".equals(planId)) {
            d.status = "Cancelled";
            d.city.freeNumbers.add(d.number);
            return el("DIDChange", f("ErrorCode", "0"), f("DID", "+" + d.number), f("Status", d.status), f("Message", "Local number +" + d.number + " cancelled"));
        }
        Plan plan = store.plans.get(planId);
        if (plan == null) return el("DIDChange", f("ErrorCode", "3"), f("Message", "Unknown plan " + planId));
        Purchase p = store.charge(a, plan.price, "Local number", "10", d.number, plan.name, "Plan change to " + plan.name);
        if (p == null) return el("DIDChange", f("ErrorCode", "2"), f("Message", "Your balance is not enough for the " + plan.name + " plan"));
        d.plan = plan;
        d.expires = AccountStore.inDays(30);
        return el("DIDChange", f("ErrorCode", "0"), f("Account", a.user), f("DID", "+" + d.number), f("Plan", plan.name),
                f("Expires", d.expires), f("Status", d.status), f("Message", "Your plan is now " + plan.name));
    }

    private String didRenew(Account a, String number) {
        Did d = a.did;
        if (d == null || !d.number.equals(AccountStore.digits(number)))
            return root("DIDRENEW", f("ErrorCode", "3"), f("Message", "Unknown local number " + number));
        Purchase p = store.charge(a, d.plan.price, "Local number", "10", d.number, d.plan.name, "Renewal of " + d.plan.name);
        if (p == null) return root("DIDRENEW", f("ErrorCode", "2"), f("Message", "Your balance is not enough to renew"));
        d.status = "Active";
        d.expires = AccountStore.inDays(30);
        return root("DIDRENEW", f("ErrorCode", "0"), f("TransactionID", p.id), f("Account", a.user), f("DID", "+" + d.number),
                f("Plan", d.plan.name), f("Expires", d.expires), f("Message", "Renewed until " + d.expires));
    }

    // ---- top-up SOAP service ----

    private String topUp(String op, Map<String, String> p) {
        String phone = AccountStore.digits(p.get("phoneNumber"));
        synchronized (store) {
            switch (op) {
                case "GetTopUpInfo":
                    return root(op + "Result", f("ResponseCode", "1"), f("ResponseMessage", "Top-up service available"));
                case "GetLastAttemptByPhoneNumber":
                    Purchase last = null;
                    for (Purchase pu : store.purchases) if ("30".equals(pu.operationType) && phone.equals(pu.telephone)) last = pu;
                    return root(op + "Result", f("ResponseCode", "1"),
                            f("ResponseMessage", last == null ? "No earlier top-up" : "Last top-up " + last.date + " $" + money(last.amount)));
                case "PhoneNumberTest":
                    Rate r = store.rateFor(phone);
                    if (r == null || phone.length() < 8)
                        return root(op + "Result", f("ResponseCode", "100"), f("ResponseMessage", "The number " + phone + " cannot be topped up"));
                    String[] lists = new String[6];
                    Arrays.fill(lists, "");
                    for (TopUpProduct t : store.topUpProducts.values()) {
                        String[] v = {t.id, t.name, money(t.amount), t.period, t.description, money(t.fee)};
                        for (int i = 0; i < 6; i++) lists[i] += (lists[i].isEmpty() ? "" : ",") + v[i];
                    }
                    return root(op + "Result", f("ResponseCode", "1"), f("ResponseMessage", ""), f("Operator", r.country + " Mobile"),
                            f("ProductIdList", lists[0]), f("ProductNameList", lists[1]), f("ProductAmountList", lists[2]),
                            f("ProductPeriodList", lists[3]), f("ProductDescriptionList", lists[4]), f("ProductFeeList", lists[5]));
                case "MakeTopUp":
                    Account a = store.auth(p.get("prepaidAccountPhoneNumber"), p.get("prepaidAccountToken"));
                    TopUpProduct t = store.topUpProducts.get(p.get("productId"));
                    Rate dest = store.rateFor(phone);
                    String operator = dest == null ? "" : dest.country + " Mobile";
                    if (a == null || t == null || dest == null)
                        return root(op + "Result", f("ResponseCode", "3"), f("ResponseMessage", a == null ? "Invalid account" : "Invalid product or number"),
                                f("Operator", operator));
                    return root(op + "Result", f("ResponseCode", "2"), f("ResponseMessage", UNPAID), f("Operator", operator));
            }
        }
        return error("-2", "Unknown operation " + op);
    }
}
