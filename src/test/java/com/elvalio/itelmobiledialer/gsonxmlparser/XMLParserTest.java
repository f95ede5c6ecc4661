/*
 * Checks that XMLParser reads a SOAP reply as the service sends it. getMpMainResultStr pulls out
 * the payload inside mpmainResult, and the command's parser then turns that payload into model
 * objects. reply wraps a payload in the envelope, so each test writes only the payload. The cases
 * are a list of two, a list of one, and a payload surrounded by whitespace.
 */
package com.elvalio.itelmobiledialer.gsonxmlparser;

import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.responsemodels.DestinationCTRATE;
import com.elvalio.itelmobiledialer.responsemodels.DestinationCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * CallApiTask's reading of a web service reply, in the form the service sends it (payload
 * directly under mpmainResult, in no namespace): getMpMainResultStr, then the parser of the command.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    /**
     * The payload is inserted unescaped, so it becomes child elements of mpmainResult rather than
     * text.
     */
    private static String reply(String payload) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<mpmainResponse xmlns=\"https://www.voiceapp.example/\"><mpmainResult>" + payload
                + "</mpmainResult></mpmainResponse></soap:Body></soap:Envelope>";
    }

    @Test
    public void payloadListsBecomeModelLists() {
        XMLParser parser = XMLParser.getInstance();
        // xmlns="" puts the payload in no namespace, while its parent mpmainResponse is in the
        // service's default namespace.
        Object rates = parser.getMpMainResultStr(reply("<PFRATES xmlns=\"\">"
                + "<Destination><Description>Mexico</Description><CountryCode>52</CountryCode><BreakCode>52</BreakCode><Rate>0.03</Rate></Destination>"
                + "<Destination><Description>United Kingdom</Description><CountryCode>44</CountryCode><BreakCode>44</BreakCode><Rate>0.02</Rate></Destination>"
                + "</PFRATES>"));
        // getMpMainResultStr returns Object; for these replies it is the payload as a String,
        // which the command parser takes.
        ArrayList<DestinationCountry> list = parser.parseDestinationRateResponse((String) rates);
        assertEquals(2, list.size());
        assertEquals("Mexico", list.get(0).getDescription());
        // List order follows the order of the Destination elements.
        assertEquals("44", list.get(1).getCountryCode());
        assertEquals("0.02", list.get(1).getRate());

        // a list of one
        Object ctRate = parser.getMpMainResultStr(reply("<CTRATE xmlns=\"\"><Destination><CountryName>Country: Mexico</CountryName>"
                + "<CountryCode>52</CountryCode><Rate>0.03</Rate><Message>Mexico &amp; mobiles $0.03/min</Message></Destination></CTRATE>"));
        // A single Destination must still come back as a list of size one.
        ArrayList<DestinationCTRATE> one = parser.parseDestinationCTRateResponse((String) ctRate);
        assertEquals(1, one.size());
        assertEquals("Country: Mexico", one.get(0).getCountryName());
        // The &amp; entity is decoded to a plain ampersand.
        assertEquals("Mexico & mobiles $0.03/min", one.get(0).getMessage());
    }

    @Test
    public void indentedReplyIsRead() {
        XMLParser parser = XMLParser.getInstance();
        // Newlines and spaces around the payload must not stop it from being read.
        Object rates = parser.getMpMainResultStr(reply("\n    <PFRATES xmlns=\"\">"
                + "<Destination><Description>Mexico</Description><CountryCode>52</CountryCode><BreakCode>52</BreakCode><Rate>0.03</Rate></Destination>"
                + "</PFRATES>\n  "));
        ArrayList<DestinationCountry> list = parser.parseDestinationRateResponse((String) rates);
        assertEquals(1, list.size());
        assertEquals("Mexico", list.get(0).getDescription());
    }
}
