/*
 * Builds SOAP request bodies as XML strings, plus the parameter maps that fill them. Each write
 * method creates a fresh DOM document and wraps one operation element in a soap:Envelope and
 * soap:Body. It appends one child per map entry, named by the key with the value as text,
 * serializes the result with a default Transformer, and returns null if the parser or transformer
 * fails. The builder methods return new HashMaps. Most use the positional keys par01 to par19:
 * par01 holds a command string, par02 a fixed token and par05 the language code from
 * getLocaleValue, and in most par03 and par04 take the ani and dni arguments. The top-up builders
 * use named keys instead. The class keeps no state, so callers pair a builder with a writer
 * themselves and may call them in any order.
 */
package com.elvalio.itelmobiledialer.apicall;

import androidx.annotation.NonNull;

import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.itelmobiledialer.util.Util;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLPostDataCreator {

    /**
     * Positional element names shared by the builders below; each key put into a map becomes the
     * tag name of one child element when the map is passed to a write method, so a key must be a
     * legal XML element name.
     */
    public static final String PARAMS01 = "par01";
    public static final String PARAMS02 = "par02";
    public static final String PARAMS03 = "par03";
    public static final String PARAMS04 = "par04";
    public static final String PARAMS05 = "par05";
    public static final String PARAMS06 = "par06";
    public static final String PARAMS07 = "par07";
    public static final String PARAMS08 = "par08";
    public static final String PARAMS09 = "par09";
    public static final String PARAMS10 = "par10";
    public static final String PARAMS11 = "par11";
    public static final String PARAMS12 = "par12";
    public static final String PARAMS13 = "par13";
    public static final String PARAMS14 = "par14";
    public static final String PARAMS15 = "par15";
    public static final String PARAMS16 = "par16";
    public static final String PARAMS17 = "par17";
    public static final String PARAMS18 = "par18";
    public static final String PARAMS19 = "par19";

    /**
     * Serializes params inside an mpmain wrapper; the returned string is the complete envelope, or
     * null when building or transforming the document throws.
     */
    public static String writeUsingDOM(HashMap<String, String> params) {
        try {

            // A new factory, builder and document are made on every call, so concurrent calls
            // share no DOM objects.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            // createRootElement must run first because it attaches the envelope to the document;
            // createSoapBody then hangs the Body under it and returns the Body, which becomes the
            // parent of the operation element.
            rootElem = createSoapBody(doc, createRootElement(doc));

            Element mainElem = doc.createElement("mpmain");
            rootElem.appendChild(mainElem);
            // Written as a plain attribute named xmlns rather than through the namespace-aware DOM
            // methods, so it only appears as text in the output and the element itself has no
            // namespace in the DOM.
            mainElem.setAttribute("xmlns", "https://www.voiceapp.example/");
            // HashMap iteration order is neither insertion order nor key order, so the child
            // elements may come out in any sequence; a receiver that needs par01 before par02
            // cannot rely on this loop to supply it.
            for (String mapKey : params.keySet()) {

                Element parElem = doc.createElement(mapKey);
                // A null map value leaves the element empty, because setTextContent with null only
                // removes existing children; characters such as < or & are escaped by the
                // transformer on output.
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }


            // A Transformer with no stylesheet copies the tree unchanged, so the string written to
            // out is exactly the document built above, using the transformer's default output
            // settings.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);


            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // Only reached after one of the two exceptions has been printed; callers must check for
        // null before sending.
        return null;
    }

    /**
     * Same envelope, loop and serialization as writeUsingDOM; the only difference is that the
     * operation element is named mpmainfull.
     */
    public static String writeMpMainFullUsingDOM(HashMap<String, String> params) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            rootElem = createSoapBody(doc, createRootElement(doc));

            Element mainElem = doc.createElement("mpmainfull");
            rootElem.appendChild(mainElem);
            mainElem.setAttribute("xmlns", "https://www.voiceapp.example/");

            for (String mapKey : params.keySet()) {
                Element parElem = doc.createElement(mapKey);
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

//---------------------- TopUp -----------------------------------------------

    public static String writeGetTopUpInfoUsingDom(HashMap<String, String> params) {
        // Serializes a GetTopUpInfo request; apart from the operation name and the xmlns value
        // below, it matches writeUsingDOM step for step, including the null return on failure.
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            rootElem = createSoapBody(doc, createRootElement(doc));
            Element mainElem = doc.createElement("GetTopUpInfo");
            rootElem.appendChild(mainElem);
            // The top-up operations all carry this same xmlns value, which differs from the one
            // used by the mpmain writers.
            mainElem.setAttribute("xmlns", "http://192.168.67.16/web_services");
            for (String mapKey : params.keySet()) {
                Element parElem = doc.createElement(mapKey);
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);


            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same construction as writeGetTopUpInfoUsingDom with GetLastAttemptByPhoneNumber as the
     * operation element; createParamForGetLastAttempt builds a map with matching named keys.
     */
    public static String writeTopUpLastAttemptUsingDom(HashMap<String, String> params) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            rootElem = createSoapBody(doc, createRootElement(doc));
            Element mainElem = doc.createElement("GetLastAttemptByPhoneNumber");
            rootElem.appendChild(mainElem);
            mainElem.setAttribute("xmlns", "http://192.168.67.16/web_services");
            for (String mapKey : params.keySet()) {
                Element parElem = doc.createElement(mapKey);
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);


            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same construction with PhoneNumberTest as the operation element; its named keys match those
     * from createParamForNumberTest.
     */
    public static String writeTopUpPhoneTestUsingDom(HashMap<String, String> params) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            rootElem = createSoapBody(doc, createRootElement(doc));
            Element mainElem = doc.createElement("PhoneNumberTest");
            rootElem.appendChild(mainElem);
            mainElem.setAttribute("xmlns", "http://192.168.67.16/web_services");
            for (String mapKey : params.keySet()) {
                Element parElem = doc.createElement(mapKey);
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);


            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same construction with MakeTopUp as the operation element; the map from
     * createParamForMakeTopUp supplies its children.
     */
    public static String writeMakeTopUpUsingDom(HashMap<String, String> params) {
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElem;
            rootElem = createSoapBody(doc, createRootElement(doc));
            Element mainElem = doc.createElement("MakeTopUp");
            rootElem.appendChild(mainElem);
            mainElem.setAttribute("xmlns", "http://192.168.67.16/web_services");
            for (String mapKey : params.keySet()) {
                Element parElem = doc.createElement(mapKey);
                parElem.setTextContent(params.get(mapKey));
                mainElem.appendChild(parElem);
            }


            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);


            return out.toString();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the soap:Body element, attaches it under the envelope and returns it so the caller
     * can append the operation element beneath it.
     */
    private static Element createSoapBody(Document doc, Element rootElem) {
        Element soapBody = doc.createElement("soap:Body");
        rootElem.appendChild(soapBody);
        return soapBody;
    }

    /**
     * Creates soap:Envelope as the document element and declares the xsi, xsd and soap prefixes on
     * it. A document accepts only one document element, so this must be called once per fresh
     * document. The prefixed name is stored literally because createElement is not
     * namespace-aware.
     */
    @NonNull
    private static Element createRootElement(Document doc) {
        Element rootElem;
        rootElem = doc.createElement("soap:Envelope");
        doc.appendChild(rootElem);

        rootElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        rootElem.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        rootElem.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
        return rootElem;
    }

    /**
     * Positional map for the *UTTCTRATE command, with the country code in par08; par06 and par07
     * are left out of the map, so no elements are emitted for them.
     */
    public static HashMap<String, String> createParamForCTRATE(String countryCode, String ani, String dni) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTCTRATE");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS08, countryCode);

        return parMap;
    }

    /**
     * Maps the default locale's language to the two-letter code the service expects. For example,
     * a device locale of es_MX has language es and gives SP, while fr_FR or en_US gives EN. Every
     * language other than Spanish falls back to EN.
     */
    public static String getLocaleValue() {
        String result = "EN";

        if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
            result = "SP";
        } else {
            result = "EN";
        }

        return result;
    }

    /**
     * Named-key map for the top-up info request; the version entry holds the language code from
     * getLocaleValue, not an application version.
     */
    public static HashMap<String, String> createParamForGetTopUpInfo() {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put("token", "YOUR_API_TOKEN");
        parMap.put("version", getLocaleValue());

        return parMap;
    }

    /**
     * Same token and version entries as createParamForGetTopUpInfo, plus the phone number to look
     * up.
     */
    public static HashMap<String, String> createParamForGetLastAttempt(String phoneNumber){
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put("token", "YOUR_API_TOKEN");
        parMap.put("version", getLocaleValue());
        parMap.put("phoneNumber", phoneNumber);

        return parMap;
    }
    /**
     * Builds the same three entries as createParamForGetLastAttempt; only the writer the caller
     * chooses distinguishes the two requests.
     */
    public static HashMap<String, String> createParamForNumberTest(String phoneNumber){
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put("token", "YOUR_API_TOKEN");
        parMap.put("version", getLocaleValue());
        parMap.put("phoneNumber", phoneNumber);

        return parMap;
    }
    /**
     * Named-key map for MakeTopUp carrying the product and both phone numbers along with the
     * prepaid account number and token.
     */
    public static HashMap<String, String> createParamForMakeTopUp(String productId, String phoneNumber,
                                                                  String prepaidAccountPhoneNumber, String prepaidAccountNumber,
                                                                  String prepaidAccountToken){
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put("token", "YOUR_API_TOKEN");
        parMap.put("version", getLocaleValue());
        parMap.put("productId", productId);
        parMap.put("phoneNumber", phoneNumber);
        parMap.put("prepaidAccountPhoneNumber", prepaidAccountPhoneNumber);
        // The client name is always sent as an empty string, which produces an empty
        // prepaidAccountClientName element.
        parMap.put("prepaidAccountClientName", "");
        parMap.put("prepaidAccountNumber", prepaidAccountNumber);
        parMap.put("prepaidAccountToken", prepaidAccountToken);

        return parMap;
    }

    /**
     * Same leading fields as createParamForCTRATE, but the country code goes into par09 instead of
     * par08; note the different argument order (ani, dni, countryCode).
     */
    public static HashMap<String, String> createParamForPromos(String ani, String dni, String countryCode) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTCHECKPROMOS");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS09, countryCode);

        return parMap;
    }

    /**
     * The pin goes into par08, the same slot that createParamForCTRATE uses for the country code.
     */
    public static HashMap<String, String> createParamForResendPur(String pin, String ani, String dni ) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTRESENDPUR");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS08, pin);

        return parMap;
    }


    /**
     * Minimal positional map with only the five common fields par01 to par05 for the *UTTSBAL
     * command.
     */
    public static HashMap<String, String> createParamForShortBalance(String ani, String dni ) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTSBAL");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * Same *UTTSBAL command as createParamForShortBalance, with latitude in par06 and longitude in
     * par07 added as strings.
     */
    public static HashMap<String, String> createParamForShortBalanceWithLocation(String ani, String dni, String latitude, String longitude ) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTSBAL");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS06, latitude);
        parMap.put(PARAMS07, longitude);

        return parMap;
    }

    /**
     * Only the five common fields, with *UTTPROFILE as the command.
     */
    public static HashMap<String, String> createParamForProfileDetails(String ani, String dni ){

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTPROFILE");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * Joins five address parts into one comma-separated string for par08, and sends email in par07
     * and the mobile number in par10.
     */
    public static HashMap<String, String> createParamForProfileUpdate(String ani, String dni, String email, String mobileNum, String address1, String address2, String address3, String address4, String address5) {
            String address = "";

            // Parts are joined as address1,,address2,address3,address4, with an empty slot after
            // the first part. For example, A, B, C, D and E give A,,B,C,D,E. A null address1 to
            // address4 is concatenated as the text null.
            address = address1 + ",," + address2 + "," + address3 + "," + address4 + "," ;
            // Only address5 is null-checked: with a null address5 the string ends in a trailing
            // comma, as in A,,B,C,D,.
            if (address5 != null) {
                address += address5;
            }

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTUPDMASTER");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, email);
        parMap.put(PARAMS08, address);
        parMap.put(PARAMS10, mobileNum);

        return parMap;

    }

    /**
     * The caller supplies the command string itself in par01; listInfo must not be null, because
     * equals is called on it.
     */
    public static HashMap<String, String> createParamForCountryList(String listInfo ){

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, listInfo);
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        // Only the #PFRATES list gets par04 set to 0; any other list request omits par04 entirely.
        if(listInfo.equals("#PFRATES"))
            parMap.put(PARAMS04, "0");
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * Produces exactly the same map as createParamForCountryList called with #PFRATES.
     */
    public static HashMap<String, String> createParamForPopularCountryList(){

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#PFRATES");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS04, "0");
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * Command, token and language code only; no user identifiers are sent.
     */
    public static HashMap<String, String> getFaqParams(){
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#FAQ");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * Unlike most builders this one has no par04 or par05: only the command, token and the ani in
     * par03.
     */
    public static HashMap<String, String> createParamForCallSup(String ani) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#CALLSUP");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);

        return parMap;
    }

    /**
     * The index is sent as its decimal text in par07; the literal key par07 is the same string as
     * PARAMS07.
     */
    public static HashMap<String, String> createParamForDisplayCaller(String ani, String dni, int index) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDISPCID");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put("par07", String.valueOf(index));

        return parMap;
    }

    /**
     * Product list request with the fixed value PINLESS in par03 where other builders put the ani.
     */
    public static HashMap<String, String> createParamForProdList() {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#PDLIST");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, "PINLESS");

        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * The five common fields for *UTTLSTCC, with an optional extra flag.
     */
    public static HashMap<String, String> createParamForCardList(String ani, String dni, boolean phoneCreditRequested) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTLSTCC");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        // When phone credit is requested par07 is set to 2; otherwise par07 is omitted rather than
        // sent empty.
        if (phoneCreditRequested) {
            parMap.put("par07", String.valueOf(2));
        }

        return parMap;
    }


    /**
     * Top-up map with the card list in par10, the amount in par14 and a comma-padded par12 built
     * from recUser.
     */
    public static HashMap<String, String> createParamForPayPalTopUp(String ani, String dni, String cardNumberList, String amount, String recUser){
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTMMPLSPPA");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS10, cardNumberList);
        // recUser is placed in the second of nine comma-separated slots. For example, X becomes
        // ,X,,,,,,, with one empty slot before it and seven after.
        parMap.put(PARAMS12, "," + recUser + ",,,,,,,");
        parMap.put(PARAMS14, amount);

        return parMap;
    }

    /**
     * par08 is passed through unchanged; this shares the *UTTUPDCC command with
     * createParamForUpdateCard, which fills par08 to par10.
     */
    public static HashMap<String, String> createParamForDeleteCard(String ani, String dni, String par08) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTUPDCC");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS08, par08);

        return parMap;
    }

    /**
     * Recharge with a stored card. The card number goes in par10, the partial number in par11, the
     * amount in par14 and the card code in par19, the only builder that uses par19.
     */
    public static HashMap<String, String> createParamForRechargeWithSavedCard( String ani, String dni, String amount, String cardNumber, String cardCode,
                                                                               String partialCardNo) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTMMPLSCCA");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS10, cardNumber);
        parMap.put(PARAMS11, partialCardNo);
        parMap.put(PARAMS14, amount);
        parMap.put(PARAMS19, cardCode);

        return parMap;
    }


    /**
     * Uses the same *UTTMMPLSCCA command as the saved-card recharge, but the layout differs: the
     * holder name is in par12, the amount moves to par13 and par14 carries the card type instead.
     */
    public static HashMap<String, String> createParamForRechargeWithNewCard( String ani, String dni, String cardNumber, String cardHolderName, String amount, String cardType,
                                                                             boolean requestForSettingAsPrimaryCard, String partialCardNo
    ) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTMMPLSCCA");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS10, cardNumber);
        parMap.put(PARAMS11, partialCardNo);
        parMap.put(PARAMS12, cardHolderName);
        parMap.put(PARAMS13, amount);
        parMap.put(PARAMS14, cardType);
        // par18 is always present: 1 marks the card to become primary, and an empty string
        // otherwise.
        if (requestForSettingAsPrimaryCard)
            parMap.put(PARAMS18, "1");
        else
            parMap.put(PARAMS18, "");

        return parMap;

    }

    /**
     * Same command as createParamForDeleteCard, but it fills par08 to par10 with owner, status and
     * the primary-card string.
     */
    public static HashMap<String, String> createParamForUpdateCard(String ani, String dni, String cardOwner, String cardStatus , String primaryCardString) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTUPDCC");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS08, cardOwner);
        parMap.put(PARAMS09, cardStatus);
        parMap.put(PARAMS10, primaryCardString);

        return parMap;

    }

    /**
     * Command, token and language code only, for the #AUTORECAMT list.
     */
    public static HashMap<String, String> createParamForAutoRecVal() {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#AUTORECAMT");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * Identical in shape to createParamForAutoRecVal; only the command string differs.
     */
    public static HashMap<String, String> createParamForAutoRecMin() {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#AUTORECMIN");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;
    }

    /**
     * Auto-recharge setup with full card details in par12 to par16, the amount in par09 and the
     * limit in par10.
     */
    public static HashMap<String, String> createParamForAutoRechargeWithNewCard(String ani, String dni, String autoAmt, String autoLimit, String cardNum,
                                                                                String ownerName, String cardType, String expDate, String cvv) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTAUTOREC");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        // par08 is 0 here, where createParamForAutoRechargeWithSavedCard puts the stored account
        // number instead.
        parMap.put(PARAMS08, "0");
        parMap.put(PARAMS09, autoAmt);
        parMap.put(PARAMS10, autoLimit);
        parMap.put(PARAMS12, cardNum);
        parMap.put(PARAMS13, ownerName);
        parMap.put(PARAMS14, cardType);
        parMap.put(PARAMS15, expDate);
        parMap.put(PARAMS16, cvv);
        // par17 and par18 are both set to 2, the same constant values the saved-card variant
        // sends.
        parMap.put(PARAMS17, "2");
        parMap.put(PARAMS18, "2");

         return parMap;
    }

    /**
     * Same command and par09/par10/par17/par18 values as the new-card variant, with no card
     * fields.
     */
    public static HashMap<String, String> createParamForAutoRechargeWithSavedCard(String ani, String dni, String autoAmt, String autoLimit, String bankAcNum) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTAUTOREC");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        // The account number takes par08, the slot the new-card variant fills with 0.
        parMap.put(PARAMS08, bankAcNum);
        parMap.put(PARAMS09, autoAmt);
        parMap.put(PARAMS10, autoLimit);
        parMap.put(PARAMS17, "2");
        parMap.put(PARAMS18, "2");

        return parMap;
    }

    /**
     * Slot order differs from createParamForPayPalTopUp: here the amount is in par10, the card
     * list in par12 and recUser unpadded in par14.
     */
    public static HashMap<String, String> createParamForAndroidPay(String ani, String dni, String amount, String cardNumberList, String recUser) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTMMPLSGP");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS10, amount);
        parMap.put(PARAMS12, cardNumberList);
        parMap.put(PARAMS14, recUser);


        return parMap;

    }

    /**
     * Caller-ID request whose par07 holds the number produced by Util.getToDialNumber from cdni
     * and the country code.
     */
    public static HashMap<String, String> createParamCallId(String ani, String dni, String cdni, String countryCode) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTCALLID ");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());


        // Util.getToDialNumber is given the raw number and the country code, and its result is
        // stored as is.
        parMap.put(PARAMS07, Util.getToDialNumber(cdni, countryCode)); //mobileNumber

        return parMap;

    }

    /**
     * dateFrom is sent unchanged in par08; its format is whatever the caller passes.
     */
    public static HashMap<String, String> createParamLastCall(String ani, String dni, String dateFrom) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTLASTCALL");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS08, dateFrom); //date

        return parMap;
    }

    /**
     * Same shape as createParamCallId under the *UTTSETDIALER command, with the converted dial
     * number in par07.
     */
    public static HashMap<String, String> createParamForSetDialerForCallThrough(String ani, String dni, String dialNumber, String countryCode) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTSETDIALER");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS07, Util.getToDialNumber(dialNumber, countryCode)); //mobileNumber

        return parMap;

    }

    /**
     * Log entry map built with literal keys that equal the PARAMS constants. The positions carry
     * different data than in other builders: pageref is in par04, status1 in par05 and the dni in
     * par07.
     */
    public static HashMap<String, String> createParamForApiLog(String ani, String pageref, String status1, String status2, String dni, String module) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put("par01", "$APILOG");
        parMap.put("par02", "YOUR_API_TOKEN");

        parMap.put("par03", ani);
        parMap.put("par04", pageref);
        parMap.put("par05", status1);

        parMap.put("par06", status2); //Example : Add_Phone_Start

        parMap.put("par07", dni);

        // Handset model and OS version are joined with a comma into one field.
        parMap.put("par08", Util.getHandsetModel() + "," + Util.getAndroidVersion());

        Date date = new Date();
        // The current time is formatted in the default time zone, for example 2024-01-31 14:05:09
        // style, with a 24-hour clock.
        parMap.put("par09", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()));

        // The module name and Configuration.VERSION are joined with a comma, so a module name
        // containing a comma would make the field ambiguous.
        parMap.put("par10", module + "," + Configuration.VERSION); //module and app version

        return parMap;

    }

    /**
     * The token argument goes into par03 and userId into par04, the slots other builders use for
     * ani and dni; title is in par06 and text in par09.
     */
    public static HashMap<String, String> createParamForPushWoosh(String token, String userId, String title, String text ) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTUPAPPTOKEN");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, token);
        parMap.put(PARAMS04, userId);
        parMap.put(PARAMS05, getLocaleValue());

        parMap.put(PARAMS06, title);
        parMap.put(PARAMS09, text);

        return parMap;

    }

    /**
     * Command, token and language code only, for the sign-up country list.
     */
    public static HashMap<String, String> createParamForSignUpCountry() {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#APPCOUNTRY");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * The five common fields under *UTTDIDINFO.
     */
    public static HashMap<String, String> createParamForDIDInfo(String ani, String dni) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDINFO");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * The five common fields under *UTTDIDCOUNTRY.
     */
    public static HashMap<String, String> createParamForDIDCountry(String ani, String dni) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDCOUNTRY");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * The five common fields plus the country code in par07.
     */
    public static HashMap<String, String> createParamForDIDCity(String ani, String dni, String countryCode) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDCITY");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, countryCode);

        return parMap;

    }

    /**
     * The city sequence number is sent in par07.
     */
    public static HashMap<String, String> createParamForDIDPlan(String ani, String dni, String citySeqNo) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDPLAN");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, citySeqNo);

        return parMap;

    }

    /**
     * Same layout as createParamForDIDPlan under the *UTTDIDLIST command.
     */
    public static HashMap<String, String> createParamForDIDList(String ani, String dni, String citySeqNo) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDLIST");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, citySeqNo);

        return parMap;

    }

    /**
     * Note the slot order: didNumber goes in par08 and the billing amount in par09, the reverse of
     * the argument order.
     */
    public static HashMap<String, String> createParamForDIDBuy(String ani, String dni, String billingAmt, String didNumber) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDASSIGN");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS08, didNumber);
        parMap.put(PARAMS09, billingAmt);

        return parMap;

    }

    /**
     * The DID number is sent in par07.
     */
    public static HashMap<String, String> createParamForChangeSel(String ani, String dni, String didNumber) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDPLANCHGSEL");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, didNumber);

        return parMap;

    }

    /**
     * DID number in par07 and billing string in par08.
     */
    public static HashMap<String, String> createParamForChangingPlan(String ani, String dni, String didNumber, String billingStr) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDCHANGEPLAN");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, didNumber);
        parMap.put(PARAMS08, billingStr);

        return parMap;

    }

    /**
     * Builds the share or invite map. par01 picks the command, par03 carries the DID number, and
     * the contacts are spread over par04 to par10 as comma-joined digit strings. All seven contact
     * fields are always present, even when empty.
     */
    public static HashMap<String, String> createParamsForShareDID(ArrayList<String> contacts, String didNumber,  String mobileNumber,  boolean isShareDID) {

        HashMap<String, String> parMap = new HashMap<>();

        // Only the share case appends the mobile number to the DID. For example, 100 and 200 give
        // 100,,200 in par03.
        if (isShareDID){
            parMap.put(PARAMS01, "#SHAREDID");

            // The reassignment changes only the local copy of the string; the caller's variable is
            // untouched.
            didNumber += ",," + mobileNumber;
        }
        else
            parMap.put(PARAMS01, "#INVITETEXT");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");


        String par04 = "";
        String par05 = "";
        String par06 = "";
        String par07 = "";
        String par08 = "";
        String par09 = "";
        String par10 = "";

        // digits-only contact numbers, 20 per field from par04 to par10
        for(int i = 0 ; i < contacts.size() ; i++){

            // Contact i goes to field i / 20 starting at par04, with non-digits stripped. For
            // example, +1 (555) 010-2000 becomes 15550102000. With 25 contacts, par04 gets 20
            // numbers and par05 gets 5. Index 140 and above matches no branch and is not sent.
            if(i < 20)
                par04 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 40)
                par05 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 60)
                par06 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 80)
                par07 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 100)
                par08 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 120)
                par09 += "," + contacts.get(i).replaceAll("\\D","");
            else if(i < 140)
                par10 += "," + contacts.get(i).replaceAll("\\D","");

        }


        parMap.put(PARAMS03, didNumber);

        // Every number was appended with a leading comma, so removing the first character of each
        // non-empty field leaves a plain comma-separated list; empty fields stay empty.
        if(par04.startsWith(","))
            par04 = par04.substring(1);

        if(par05.startsWith(","))
            par05 = par05.substring(1);

        if(par06.startsWith(","))
            par06 = par06.substring(1);

        if(par07.startsWith(","))
            par07 = par07.substring(1);

        if(par08.startsWith(","))
            par08 = par08.substring(1);

        if(par09.startsWith(","))
            par09 = par09.substring(1);

        if(par10.startsWith(","))
            par10 = par10.substring(1);

        // Each field is put even when empty, which produces empty elements for unused slots.
        parMap.put(PARAMS04, par04);


        parMap.put(PARAMS05, par05);

        parMap.put(PARAMS06, par06);

        parMap.put(PARAMS07, par07);

        parMap.put(PARAMS08, par08);

        parMap.put(PARAMS09, par09);

        parMap.put(PARAMS10, par10);

        return parMap;
    }

    /**
     * The mobile number and pin take par03 and par04, with the DID number in par07.
     */
    public static HashMap<String, String> createParamsForRenewDID(String mobileNumber, String pin, String didNumber) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTDIDRENEW");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, mobileNumber);
        parMap.put(PARAMS04, pin);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, didNumber);

        return parMap;
    }

    /**
     * Check request with the amount in par07 and the receiver in par08.
     */
    public static HashMap<String, String> createParamForTransferCreditCheck(String mobileNumber, String pin, String amount, String receiverNumber) {


        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTTRANSFERCHECK");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, mobileNumber);
        parMap.put(PARAMS04, pin);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, amount);
        parMap.put(PARAMS08, receiverNumber);

        return parMap;
    }

    /**
     * Same layout as createParamForTransferCreditCheck; only the command in par01 differs.
     */
    public static HashMap<String, String> createParamForTransferCredit(String mobileNumber, String pin, String amount, String receiverNumber) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTSENDTRANSFER");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, mobileNumber);
        parMap.put(PARAMS04, pin);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, amount);
        parMap.put(PARAMS08, receiverNumber);

        return parMap;
    }

    /**
     * Uses the #PFRATES list command with the dni in par03 and no par04, unlike
     * createParamForPopularCountryList, which sends par04 as 0.
     */
    public static HashMap<String, String> createParamForRateDetails(String dni) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "#PFRATES");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, dni);
        parMap.put(PARAMS05, getLocaleValue());

        return parMap;

    }

    /**
     * Same as createParamForPromos without a country code, and with the fixed value OPT in par07.
     */
    public static HashMap<String, String> createParamForPromosOPT(String ani, String dni) {
        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTCHECKPROMOS");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");
        parMap.put(PARAMS03, ani);
        parMap.put(PARAMS04, dni);
        parMap.put(PARAMS05, getLocaleValue());
        parMap.put(PARAMS07, "OPT");

        return parMap;
    }

    /**
     * Mobile number and pin in par03 and par04, plus the language code.
     */
    public static HashMap<String, String> createParamForTransactionsLog(String mobileNumber, String pin) {

        HashMap<String, String> parMap = new HashMap<>();

        parMap.put(PARAMS01, "*UTTPURCHASES");
        parMap.put(PARAMS02, "YOUR_API_TOKEN");

        parMap.put(PARAMS03, mobileNumber);
        parMap.put(PARAMS04, pin);
        parMap.put(PARAMS05,  getLocaleValue());

        return parMap;
    }

}
