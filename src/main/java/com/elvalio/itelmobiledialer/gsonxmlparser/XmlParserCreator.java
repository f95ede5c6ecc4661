/*
 * Redeclares createParser from the GsonXml library's creator interface; XMLParser's constructor
 * implements it anonymously.
 */
package com.elvalio.itelmobiledialer.gsonxmlparser;

import org.xmlpull.v1.XmlPullParser;

public interface XmlParserCreator extends com.stanfy.gsonxml.XmlParserCreator {
    XmlPullParser createParser();
}
