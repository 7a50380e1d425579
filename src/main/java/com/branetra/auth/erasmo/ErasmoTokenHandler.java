/*
 * SAX callback that picks out the text of an authToken element. Pass it to a SAX parse, then call
 * getAuthToken, which returns the trimmed text, or null if no authToken element was closed.
 */
package com.branetra.auth.erasmo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErasmoTokenHandler extends DefaultHandler {

    private static final String TAG_TOKEN = "authToken";

    private String token;
    private String authToken;


    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (qName.equals(TAG_TOKEN)) {
            // Switching from null to an empty string marks that text is now being collected.
            token = "";
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (token != null) {
            // SAX may deliver one text node in several chunks, so each piece is appended.
            token += new String(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals(TAG_TOKEN)) {
            authToken = token.trim();
        }
    }
}
