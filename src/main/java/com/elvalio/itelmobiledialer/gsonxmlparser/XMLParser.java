/*
 * Turns XML text from a web service into response model objects through one GsonXml converter,
 * which is held by a lazily created singleton. There are two styles of method. The parse methods
 * pass a whole XML string to gsonXml.fromXml, using either a class literal or a TypeToken list
 * type. The get…Str methods build a DOM, find a named wrapper element, take its first child
 * element, drop that child's xmlns attribute, and write the child back to a string through
 * nodeToString. Some get…Str methods return a ResponseError instead when the child is an error
 * element, and every get…Str method returns "" when the wrapper or its child is missing or parsing
 * fails.
 */
package com.elvalio.itelmobiledialer.gsonxmlparser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.stanfy.gsonxml.GsonXml;
import com.stanfy.gsonxml.GsonXmlBuilder;
import com.elvalio.itelmobiledialer.responsemodels.AutoRecValues;
import com.elvalio.itelmobiledialer.responsemodels.Balance;
import com.elvalio.itelmobiledialer.responsemodels.CallIDResponse;
import com.elvalio.itelmobiledialer.responsemodels.CallSupResponse;
import com.elvalio.itelmobiledialer.responsemodels.Card;
import com.elvalio.itelmobiledialer.responsemodels.CheckPromos;
import com.elvalio.itelmobiledialer.responsemodels.Country;
import com.elvalio.itelmobiledialer.responsemodels.Destination;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCTRATE;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCountry;
import com.elvalio.itelmobiledialer.responsemodels.Did;
import com.elvalio.itelmobiledialer.responsemodels.DidAssign;
import com.elvalio.itelmobiledialer.responsemodels.DidChangePlan;
import com.elvalio.itelmobiledialer.responsemodels.DidCity;
import com.elvalio.itelmobiledialer.responsemodels.DidCountry;
import com.elvalio.itelmobiledialer.responsemodels.DidInfo;
import com.elvalio.itelmobiledialer.responsemodels.DidPlan;
import com.elvalio.itelmobiledialer.responsemodels.DidRenew;
import com.elvalio.itelmobiledialer.responsemodels.DisplayCallerResponse;
import com.elvalio.itelmobiledialer.responsemodels.ErrorResult;
import com.elvalio.itelmobiledialer.responsemodels.Faq;
import com.elvalio.itelmobiledialer.responsemodels.GetLastAttemptByPhoneNumberResult;
import com.elvalio.itelmobiledialer.responsemodels.GetTopUpInfoResult;
import com.elvalio.itelmobiledialer.responsemodels.LastCallResponse;
import com.elvalio.itelmobiledialer.responsemodels.MakeTopUpResult;
import com.elvalio.itelmobiledialer.responsemodels.PhoneNumberTestResult;
import com.elvalio.itelmobiledialer.responsemodels.Product;
import com.elvalio.itelmobiledialer.responsemodels.Profile;
import com.elvalio.itelmobiledialer.responsemodels.ProfileUpdateResponse;
import com.elvalio.itelmobiledialer.responsemodels.Promo;
import com.elvalio.itelmobiledialer.responsemodels.RateResponse;
import com.elvalio.itelmobiledialer.responsemodels.ResendPurResponse;
import com.elvalio.itelmobiledialer.responsemodels.ResponseError;
import com.elvalio.itelmobiledialer.responsemodels.SendTransfer;
import com.elvalio.itelmobiledialer.responsemodels.SetDialerResponse;
import com.elvalio.itelmobiledialer.responsemodels.ShortBalance;
import com.elvalio.itelmobiledialer.responsemodels.Transaction;
import com.elvalio.itelmobiledialer.responsemodels.TransferCheck;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    /**
     * Shared instance, created by the first getInstance call and then reused by every later call.
     */
    private static XMLParser xmlParser;
    /**
     * The converter behind every parse method, built once in the constructor and never replaced
     * afterwards.
     */
    private GsonXml gsonXml;
    private String TAG = "XMLParser";

    private XMLParser() {
        // GsonXml calls this creator whenever it needs a parser; each call asks the platform
        // XmlPullParserFactory for a new pull parser.
        XmlParserCreator parserCreator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    // createParser declares no checked exceptions, so a factory failure is wrapped
                    // and thrown unchecked out of the parse call that needed the parser.
                    throw new RuntimeException(e);
                }
            }
        };
        // Only the parser creator is set, so every other GsonXmlBuilder option keeps its default.
        gsonXml = new GsonXmlBuilder().setXmlParserCreator(parserCreator).create();
    }

    /**
     * The first call builds the instance and later calls return that same object, so all callers
     * share one gsonXml.
     */
    public static XMLParser getInstance() {
        if (xmlParser == null)
            xmlParser = new XMLParser();
        return xmlParser;
    }

    public ArrayList<Transaction> parseTransactionResponse(String response) {
        // Because of erasure, a Class object cannot name ArrayList<Transaction>; the anonymous
        // TypeToken subclass keeps the element type so the converter builds Transaction items and
        // not untyped maps.
        Type transactionType = new TypeToken<ArrayList<Transaction>>() {
        }.getType();
        return gsonXml.fromXml(response, transactionType);
    }

    /**
     * Single-object responses pass the class literal directly, because no generic element type has
     * to be kept.
     */
    public ResendPurResponse parseResendTopUpResponse(String response) {
        return gsonXml.fromXml(response, ResendPurResponse.class);
    }

    public CallIDResponse parseCallIDResponse(String response) {
        return gsonXml.fromXml(response, CallIDResponse.class);
    }

    public ArrayList<Faq> parseFaqResponse(String response) {
        Type faqType = new TypeToken<ArrayList<Faq>>() {
        }.getType();
        return gsonXml.fromXml(response, faqType);
    }

    public Balance parseBalanceResponse(String balanceResponse) {
        return this.gsonXml.fromXml(balanceResponse, Balance.class);
    }

    public ShortBalance parseShortBalanceResponse(String balanceResponse) {
        return this.gsonXml.fromXml(balanceResponse, ShortBalance.class);
    }

    public Profile parseProfileResponse(String response) {

        return this.gsonXml.fromXml(response, Profile.class);
    }

    public ProfileUpdateResponse parseProfileUpdateResponse(String response) {
        return this.gsonXml.fromXml(response, ProfileUpdateResponse.class);
    }

    /**
     * Maps the whole response string onto RateResponse; the method name is used as it stands.
     */
    public RateResponse parseRateResonse(String response) {
        return this.gsonXml.fromXml(response, RateResponse.class);
    }

    public ArrayList<Promo> parsePromoResponse(String response) {
        Type promoType = new TypeToken<ArrayList<Promo>>() {
        }.getType();
        return this.gsonXml.fromXml(response, promoType);
    }

    public CheckPromos parseCheckPromoResponse(String response) {
        return this.gsonXml.fromXml(response, CheckPromos.class);
    }

    /**
     * The "\\A" delimiter matches only at the start of input, so the one token is the whole
     * stream, read with the platform default charset.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        // An empty stream has no token, so "" is returned instead of letting next() throw
        // NoSuchElementException.
        return s.hasNext() ? s.next() : "";
    }

    public ArrayList<DestinationCountry> parseDestinationRateResponse(String response) {
        // Same TypeToken pattern as the other list methods, here with DestinationCountry elements.
        Type destinationCountryType = new TypeToken<ArrayList<DestinationCountry>>() {
        }.getType();
        return gsonXml.fromXml(response, destinationCountryType);
    }

    public ArrayList<DestinationCTRATE> parseDestinationCTRateResponse(String response) {
        Type destinationCTRateType = new TypeToken<ArrayList<DestinationCTRATE>>() {
        }.getType();
        return gsonXml.fromXml(response, destinationCTRateType);
    }

    public GetTopUpInfoResult parseGetTopUpInfoResult(String response) {
        return this.gsonXml.fromXml(response, GetTopUpInfoResult.class);
    }

    public ArrayList<Country> parseCountryResponse(String response) {
        Type countryType = new TypeToken<ArrayList<Country>>() {
        }.getType();
        return gsonXml.fromXml(response, countryType);
    }

    /**
     * Despite the method name, the items are built as Destination objects.
     */
    public ArrayList<Destination> parseFixedCountries(String response) {
        Type fixedCountryType = new TypeToken<ArrayList<Destination>>() {
        }.getType();

        return gsonXml.fromXml(response, fixedCountryType);
    }

    public ArrayList<Card> parseCardEntries(String response) {
        Type cardType = new TypeToken<ArrayList<Card>>() {
        }.getType();
        return gsonXml.fromXml(response, cardType);
    }

    public ArrayList<Product> parseProducts(String response) {
        Type productType = new TypeToken<ArrayList<Product>>() {
        }.getType();
        return gsonXml.fromXml(response, productType);
    }

    public ArrayList<AutoRecValues> parseAutoRec(String response) {
        Type autoRecValueType = new TypeToken<ArrayList<AutoRecValues>>() {
        }.getType();
        return gsonXml.fromXml(response, autoRecValueType);
    }

    public GetLastAttemptByPhoneNumberResult parseGetLastAttempt(String response) {
        return this.gsonXml.fromXml(response, GetLastAttemptByPhoneNumberResult.class);
    }

    public LastCallResponse parseLastCallResponse(String response) {
        return this.gsonXml.fromXml(response, LastCallResponse.class);
    }

    public SetDialerResponse parseSetDialerResponse(String response) {
        return this.gsonXml.fromXml(response, SetDialerResponse.class);
    }

    public PhoneNumberTestResult parsePhoneNumberTestResult(String response) {
        return this.gsonXml.fromXml(response, PhoneNumberTestResult.class);
    }

    public MakeTopUpResult parseMakeTopUpResponse(String response) {
        return this.gsonXml.fromXml(response, MakeTopUpResult.class);
    }

    public CallSupResponse parseCallSupportResponse(String response) {
        return this.gsonXml.fromXml(response, CallSupResponse.class);
    }

    public DisplayCallerResponse parseDisplayCallerResponse(String response) {
        return this.gsonXml.fromXml(response, DisplayCallerResponse.class);
    }

    /**
     * Maps an <Error> fragment straight onto ResponseError; getMpMainResultStr and the other
     * get…Str methods use it for their error branches.
     */
    public ResponseError parseErrorResponse(String response) {
        return this.gsonXml.fromXml(response, ResponseError.class);
    }

    /**
     * Handles the <ErrorResult> shape, which is first read as ErrorResult and then repackaged, so
     * callers get the same ResponseError type for both error shapes.
     */
    public ResponseError parseErrorResultResponse(String response) {
        ErrorResult errorResult = this.gsonXml.fromXml(response, ErrorResult.class);
        ResponseError error = new ResponseError();
        // ErrorResult's description becomes ResponseError's message, and the error code is copied
        // unchanged.
        error.setErrorCode(errorResult.getErrorCode());
        error.setMessage(errorResult.getDescription());
        return error;
    }

    public ArrayList<DidCountry> parseDidCountryResponse(String response) {

        // Same TypeToken list pattern; the element type is DidCountry.
        Type didCountryType = new TypeToken<ArrayList<DidCountry>>() {
        }.getType();
        return this.gsonXml.fromXml(response, didCountryType);
    }

    public ArrayList<DidCity> parseDidCityResponse(String response) {
        Type didCityType = new TypeToken<ArrayList<DidCity>>() {
        }.getType();
        return this.gsonXml.fromXml(response, didCityType);
    }

    public ArrayList<DidPlan> parseDidPlanResponse(String response) {
        Type didPlanType = new TypeToken<ArrayList<DidPlan>>() {
        }.getType();
        return this.gsonXml.fromXml(response, didPlanType);
    }

    public ArrayList<Did> parseDidListResponse(String response) {
        Type didListType = new TypeToken<ArrayList<Did>>() {
        }.getType();
        return this.gsonXml.fromXml(response, didListType);
    }

    public DidAssign parseDidAssignResponse(String response) {
        return this.gsonXml.fromXml(response, DidAssign.class);
    }

    public DidInfo parseDIDInfoResponse(String response) {
        return this.gsonXml.fromXml(response, DidInfo.class);
    }

    public ArrayList<DidChangePlan> parseDIDChangePlanResponse(String response) {
        // The local is named didInfoType, but the type it holds is a list of DidChangePlan.
        Type didInfoType = new TypeToken<ArrayList<DidChangePlan>>() {
        }.getType();
        return this.gsonXml.fromXml(response, didInfoType);
    }

    public DidRenew parseDIDRenewResponse(String response) {
        return this.gsonXml.fromXml(response, DidRenew.class);
    }

    public TransferCheck parseTransferCheckResponse(String response) {
        return this.gsonXml.fromXml(response, TransferCheck.class);
    }

    public SendTransfer parseSendTransferResponse(String response) {
        return this.gsonXml.fromXml(response, SendTransfer.class);
    }

    /**
     * Returns Object because there are three outcomes: a ResponseError for an <Error> or
     * <ErrorResult> child, the child's XML string otherwise, or "" when no <mpmainResult> exists,
     * it has no element child, or parsing fails.
     */
    public Object getMpMainResultStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With namespace awareness on, getElementsByTagName below compares the tag name as written
        // in the source.
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            // Only the first <mpmainResult> found is used; any later ones are ignored.
            NodeList rootList = doc.getElementsByTagName("mpmainResult");
            // firstElementChild skips whitespace and other non-element nodes. For example, for
            // "<mpmainResult>\n <Balance/></mpmainResult>" it returns <Balance>, not the newline
            // text.
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getMpMainResultStr: nodename" + nNode.getNodeName());
                // The cast holds because firstElementChild returns only nodes of type
                // ELEMENT_NODE.
                Element element = (Element) nNode;
                // The xmlns attribute is removed from the DOM child before serialization, so it is
                // not carried over as a plain attribute of the fragment.
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                // The branch is chosen by exact node name, so an error element that carries a
                // namespace prefix falls through to the plain-string branch.
                if (nNode.getNodeName().equals("Error")) {

                    // nodeToString keeps the XML declaration here (xmlHeaderOmit is false), so the
                    // converter gets a complete small document.
                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getMpMainResultStr: error string " + new Gson().toJson(error));
                    return error;

                } else if (nNode.getNodeName().equals("ErrorResult")) {
                    // This parse only feeds the log line. The value returned comes from
                    // parseErrorResultResponse, which reads the same fragment as an ErrorResult
                    // and copies its code and description.
                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getMpMainResultStr: error string " + new Gson().toJson(error));

                    // The node is serialized a second time here; the first call already removed
                    // the whitespace-only text, so both strings match.
                    return parseErrorResultResponse(nodeToString(nNode, false, false));
                } else
                    return nodeToString(nNode, false, false);
            }

        } catch (ParserConfigurationException e) {
            // Each checked parsing failure prints its trace and falls through to the final return
            // of "". A RuntimeException from nodeToString is not caught and reaches the caller.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // "" also covers the case where the wrapper is missing or has no element child.
        return "";

    }

    /**
     * Same unwrap as getMpMainResultStr but under <MMPLS>. There is no error branch, so an <Error>
     * child comes back as its XML string.
     */
    public String getResendPurStr(String str) {

        InputSource is = new InputSource(new StringReader(str));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("MMPLS");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                // This log line reuses the getMpMainResultStr label.
                Log.d(TAG, "getMpMainResultStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                return nodeToString(nNode, false, false);
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unwraps the first element child of <DISPCID> and always returns it as a string or "", never
     * as a ResponseError.
     */
    public String getCallerdIDStr(String str) {

        InputSource is = new InputSource(new StringReader(str));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            // The wrapper name must match exactly, including case.
            NodeList rootList = doc.getElementsByTagName("DISPCID");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getMpMainResultStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                return nodeToString(nNode, false, false);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unwraps <GetTopUpInfoResponse>. Only an <Error> child becomes a ResponseError; an
     * <ErrorResult> child is returned as its XML string.
     */
    public Object getTopUpInfoStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("GetTopUpInfoResponse");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getMpMainResultStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                // The test is on the child's exact node name, the same as in getMpMainResultStr.
                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getTopUpInfoStr: error string " + new Gson().toJson(error));
                    return error;
                } else
                    return nodeToString(nNode, false, false);
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same pattern for <GetLastAttemptByPhoneNumberResponse>: a ResponseError for an <Error>
     * child, the child's XML string otherwise, and "" when nothing is found or parsing fails.
     */
    public Object getLastAttemptStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("GetLastAttemptByPhoneNumberResponse");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getLastAttemptStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                // Any non-Error child, including <ErrorResult>, is returned as a string.
                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getLastAttemptStr: error string " + new Gson().toJson(error));
                    return error;
                } else
                    return nodeToString(nNode, false, false);
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same pattern for <PhoneNumberTestResponse>, with the same three outcomes as
     * getLastAttemptStr.
     */
    public Object getPhoneNumberTestStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("PhoneNumberTestResponse");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getPhoneNumberTestStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                // The result is the error object or the XML string, so callers have to check the
                // runtime type.
                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getPhoneNumberTestStr: error string " + new Gson().toJson(error));
                    return error;
                } else
                    return nodeToString(nNode, false, false);
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same pattern for <MakeTopUpResponse>: a ResponseError for <Error>, the XML string for any
     * other child, and "" otherwise.
     */
    public Object getTopUpResponseStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("MakeTopUpResponse");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getTopUpResponseStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                // Only the <Error> name is recognised here, not <ErrorResult>.
                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getTopUpResponseStr: error string " + new Gson().toJson(error));
                    return error;
                } else
                    return nodeToString(nNode, false, false);
            }


        } catch (ParserConfigurationException e) {
            // Checked exceptions are printed and turned into the "" result below.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Walks the child list in document order and returns the first element node, or null when
     * there are none, such as an empty element or one holding only text. For example, children
     * [text "\n", <a/>, <b/>] give <a/>.
     */
    private static Node firstElementChild(Node parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                return children.item(i);
        }
        return null;
    }

    /**
     * @param node where xml document starts
     * @return xml string of the node
     */
    private static String nodeToString(Node node, boolean xmlHeaderOmit, boolean prettyPrint) {
        // A null node is rejected at once, before the DOM is touched.
        if (node == null)
            throw new IllegalArgumentException("node is null.");

        try {
            // Merging adjacent text nodes first means each whitespace-only run is a single node,
            // so the removal below takes it out completely.
            node.normalize();
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The leading // makes the XPath start at the document root, not at node. It selects
            // every whitespace-only text node in the whole document, and all of them are removed.
            XPathExpression expr = xpath.compile("//text()[normalize-space()='']");
            NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Node nd = nodeList.item(i);
                // This changes the DOM in place: indentation between elements is gone, so the
                // output is compact unless prettyPrint is set.
                nd.getParentNode().removeChild(nd);
            }

            // Create and setup transformer
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration written at the top of the output names UTF-8.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            // Every caller in this class passes false, so the <?xml …?> declaration is always
            // written.
            if (xmlHeaderOmit) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }

            // Every caller in this class passes false. The indent-amount key is an Apache XSLT
            // extension property, and indent spacing follows it only where the transformer
            // supports it.
            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(4));
            }

            // Turn the node into a string
            StringWriter writer = new StringWriter();
            // DOMSource(node) serializes only this node and its subtree, not the surrounding
            // document.
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException | XPathExpressionException e) {
            // Transformer and XPath failures are rethrown unchecked; the get…Str methods catch
            // only parsing exceptions, so these reach their callers.
            throw new RuntimeException(e);
        }
    }


}
