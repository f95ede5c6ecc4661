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

    private static XMLParser xmlParser;
    private GsonXml gsonXml;
    private String TAG = "XMLParser";

    private XMLParser() {
        XmlParserCreator parserCreator = new XmlParserCreator() {
            @Override
            public XmlPullParser createParser() {
                try {
                    return XmlPullParserFactory.newInstance().newPullParser();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        gsonXml = new GsonXmlBuilder().setXmlParserCreator(parserCreator).create();
    }

    public static XMLParser getInstance() {
        if (xmlParser == null)
            xmlParser = new XMLParser();
        return xmlParser;
    }

    public ArrayList<Transaction> parseTransactionResponse(String response) {
        Type transactionType = new TypeToken<ArrayList<Transaction>>() {
        }.getType();
        ArrayList<Transaction> transactions = gsonXml.fromXml(response, transactionType);
        return transactions;
    }

    public ResendPurResponse parseResendTopUpResponse(String response) {
        ResendPurResponse resendPurResponse = gsonXml.fromXml(response, ResendPurResponse.class);

        return resendPurResponse;
    }

    public CallIDResponse parseCallIDResponse(String response) {
        CallIDResponse callIDResponse = gsonXml.fromXml(response, CallIDResponse.class);

        return callIDResponse;
    }

    public ArrayList<Faq> parseFaqResponse(String response) {
        Type faqType = new TypeToken<ArrayList<Faq>>() {
        }.getType();
        ArrayList<Faq> faqs = gsonXml.fromXml(response, faqType);
        return faqs;
    }

    public Balance parseBalanceResponse(String balanceResponse) {
        Balance balance = this.gsonXml.fromXml(balanceResponse, Balance.class);
        return balance;
    }

    public ShortBalance parseShortBalanceResponse(String balanceResponse) {
        ShortBalance balance = this.gsonXml.fromXml(balanceResponse, ShortBalance.class);
        return balance;
    }

    public Profile parseProfileResponse(String response) {

        Profile profile = this.gsonXml.fromXml(response, Profile.class);
        return profile;
    }

    public ProfileUpdateResponse parseProfileUpdateResponse(String response) {
        ProfileUpdateResponse profileUpdate = this.gsonXml.fromXml(response, ProfileUpdateResponse.class);
        return profileUpdate;
    }

    public RateResponse parseRateResonse(String response) {
        RateResponse rateResponse = this.gsonXml.fromXml(response, RateResponse.class);
        return rateResponse;
    }

    public ArrayList<Promo> parsePromoResponse(String response) {
        Type promoType = new TypeToken<ArrayList<Promo>>() {
        }.getType();
        ArrayList<Promo> promos = this.gsonXml.fromXml(response, promoType);
        return promos;
    }

    public CheckPromos parseCheckPromoResponse(String response) {
        CheckPromos checkPromos = this.gsonXml.fromXml(response, CheckPromos.class);
        return checkPromos;
    }

    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public ArrayList<DestinationCountry> parseDestinationRateResponse(String response) {
        Type destinationCountryType = new TypeToken<ArrayList<DestinationCountry>>() {
        }.getType();
        ArrayList<DestinationCountry> destinationCountryArrayList = gsonXml.fromXml(response, destinationCountryType);
        return destinationCountryArrayList;
    }

    public ArrayList<DestinationCTRATE> parseDestinationCTRateResponse(String response) {
        Type destinationCTRateType = new TypeToken<ArrayList<DestinationCTRATE>>() {
        }.getType();
        ArrayList<DestinationCTRATE> destinationCTRateArrayList = gsonXml.fromXml(response, destinationCTRateType);
        return destinationCTRateArrayList;
    }

    public GetTopUpInfoResult parseGetTopUpInfoResult(String response) {
        GetTopUpInfoResult getTopUpInfoResult = this.gsonXml.fromXml(response, GetTopUpInfoResult.class);

        return getTopUpInfoResult;
    }

    public ArrayList<Country> parseCountryResponse(String response) {
        Type countryType = new TypeToken<ArrayList<Country>>() {
        }.getType();
        ArrayList<Country> countries = gsonXml.fromXml(response, countryType);
        return countries;
    }

    public ArrayList<Destination> parseFixedCountries(String response) {
        Type fixedCountryType = new TypeToken<ArrayList<Destination>>() {
        }.getType();

        ArrayList<Destination> fixedCountries = gsonXml.fromXml(response, fixedCountryType);
        return fixedCountries;
    }

    public ArrayList<Card> parseCardEntries(String response) {
        Type cardType = new TypeToken<ArrayList<Card>>() {
        }.getType();
        ArrayList<Card> cards = gsonXml.fromXml(response, cardType);
        return cards;
    }

    public ArrayList<Product> parseProducts(String response) {
        Type productType = new TypeToken<ArrayList<Product>>() {
        }.getType();
        ArrayList<Product> products = gsonXml.fromXml(response, productType);

        return products;
    }

    public ArrayList<AutoRecValues> parseAutoRec(String response) {
        Type autoRecValueType = new TypeToken<ArrayList<AutoRecValues>>() {
        }.getType();
        ArrayList<AutoRecValues> products = gsonXml.fromXml(response, autoRecValueType);

        return products;
    }

    public GetLastAttemptByPhoneNumberResult parseGetLastAttempt(String response) {
        GetLastAttemptByPhoneNumberResult getLastAttemptByPhoneNumberResult = this.gsonXml.fromXml(response, GetLastAttemptByPhoneNumberResult.class);
        return getLastAttemptByPhoneNumberResult;
    }

    public LastCallResponse parseLastCallResponse(String response) {
        LastCallResponse lastCallResponse =   this.gsonXml.fromXml(response, LastCallResponse.class);
        return lastCallResponse;
    }

    public SetDialerResponse parseSetDialerResponse(String response) {
        SetDialerResponse dialerResponse = this.gsonXml.fromXml(response, SetDialerResponse.class);
        return dialerResponse;
    }

    public PhoneNumberTestResult parsePhoneNumberTestResult(String response) {
        PhoneNumberTestResult phoneNumberTestResult = this.gsonXml.fromXml(response, PhoneNumberTestResult.class);
        return phoneNumberTestResult;
    }

    public MakeTopUpResult parseMakeTopUpResponse(String response) {
        MakeTopUpResult makeTopUpResult = this.gsonXml.fromXml(response, MakeTopUpResult.class);
        return makeTopUpResult;
    }

    public CallSupResponse parseCallSupportResponse(String response) {
        CallSupResponse callSupResponse = this.gsonXml.fromXml(response, CallSupResponse.class);
        return callSupResponse;
    }

    public DisplayCallerResponse parseDisplayCallerResponse(String response) {
        DisplayCallerResponse displayCallerResponse = this.gsonXml.fromXml(response, DisplayCallerResponse.class);

        return displayCallerResponse;
    }

    public ResponseError parseErrorResponse(String response) {
        ResponseError error = this.gsonXml.fromXml(response, ResponseError.class);
        return error;
    }

    public ResponseError parseErrorResultResponse(String response) {
        ErrorResult errorResult = this.gsonXml.fromXml(response, ErrorResult.class);
        ResponseError error = new ResponseError();
        error.setErrorCode(errorResult.getErrorCode());
        error.setMessage(errorResult.getDescription());
        return error;
    }

    public ArrayList<DidCountry> parseDidCountryResponse(String response) {

        Type didCountryType = new TypeToken<ArrayList<DidCountry>>() {
        }.getType();
        ArrayList<DidCountry> didCountries = this.gsonXml.fromXml(response, didCountryType);

        return didCountries;
    }

    public ArrayList<DidCity> parseDidCityResponse(String response) {
        Type didCityType = new TypeToken<ArrayList<DidCity>>() {
        }.getType();
        ArrayList<DidCity> didCities = this.gsonXml.fromXml(response, didCityType);
        return didCities;
    }

    public ArrayList<DidPlan> parseDidPlanResponse(String response) {
        Type didPlanType = new TypeToken<ArrayList<DidPlan>>() {
        }.getType();
        ArrayList<DidPlan> didPlans = this.gsonXml.fromXml(response, didPlanType);
        return didPlans;
    }

    public ArrayList<Did> parseDidListResponse(String response) {
        Type didListType = new TypeToken<ArrayList<Did>>() {
        }.getType();
        ArrayList<Did> didLists = this.gsonXml.fromXml(response, didListType);
        return didLists;
    }

    public DidAssign parseDidAssignResponse(String response) {
        DidAssign didAssign= this.gsonXml.fromXml(response, DidAssign.class);
        return didAssign;
    }

    public DidInfo parseDIDInfoResponse(String response) {
        DidInfo didInfo= this.gsonXml.fromXml(response, DidInfo.class);
        return didInfo;
    }

    public ArrayList<DidChangePlan> parseDIDChangePlanResponse(String response) {
        Type didInfoType = new TypeToken<ArrayList<DidChangePlan>>() {
        }.getType();
        ArrayList<DidChangePlan> didChangePlans = this.gsonXml.fromXml(response, didInfoType);
        return didChangePlans;
    }

    public DidRenew parseDIDRenewResponse(String response) {
        DidRenew didRenew= this.gsonXml.fromXml(response, DidRenew.class);
        return didRenew;
    }

    public TransferCheck parseTransferCheckResponse(String response) {
        TransferCheck transferCheck= this.gsonXml.fromXml(response, TransferCheck.class);
        return transferCheck;
    }

    public SendTransfer parseSendTransferResponse(String response) {
        SendTransfer sendTransfer= this.gsonXml.fromXml(response, SendTransfer.class);
        return sendTransfer;
    }

    public Object getMpMainResultStr(String xml) {
        InputSource is = new InputSource(new StringReader(xml));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
            NodeList rootList = doc.getElementsByTagName("mpmainResult");
            if (rootList.getLength() > 0 && firstElementChild(rootList.item(0)) != null) {
                Node nNode = firstElementChild(rootList.item(0));
                Log.d(TAG, "getMpMainResultStr: nodename" + nNode.getNodeName());
                Element element = (Element) nNode;
                if (element.hasAttribute("xmlns"))
                    element.removeAttribute("xmlns");

                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getMpMainResultStr: error string " + new Gson().toJson(error));
                    return error;

                } else if (nNode.getNodeName().equals("ErrorResult")) {
                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getMpMainResultStr: error string " + new Gson().toJson(error));

                    return parseErrorResultResponse(nodeToString(nNode, false, false));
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

    public String getCallerdIDStr(String str) {

        InputSource is = new InputSource(new StringReader(str));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);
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

                if (nNode.getNodeName().equals("Error")) {

                    ResponseError error = parseErrorResponse(nodeToString(nNode, false, false));
                    Log.d(TAG, "getTopUpResponseStr: error string " + new Gson().toJson(error));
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
        if (node == null)
            throw new IllegalArgumentException("node is null.");

        try {
            node.normalize();
            XPath xpath = XPathFactory.newInstance().newXPath();
            XPathExpression expr = xpath.compile("//text()[normalize-space()='']");
            NodeList nodeList = (NodeList) expr.evaluate(node, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Node nd = nodeList.item(i);
                nd.getParentNode().removeChild(nd);
            }

            // Create and setup transformer
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            if (xmlHeaderOmit) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }

            if (prettyPrint) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(4));
            }

            // Turn the node into a string
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException | XPathExpressionException e) {
            throw new RuntimeException(e);
        }
    }


}
