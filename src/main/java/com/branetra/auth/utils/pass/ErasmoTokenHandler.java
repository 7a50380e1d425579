/*
 * Extracts the text of the authToken element from a SAX-parsed XML document. startElement opens an
 * empty buffer, characters appends each chunk, and endElement stores the trimmed buffer. If
 * authToken appears more than once, the last one wins.
 */
package com.branetra.auth.utils.pass;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErasmoTokenHandler extends DefaultHandler {
    // ===========================================================
    // Constants
    // ===========================================================
    
    private static final String TAG_TOKEN = "authToken";
    
    // ===========================================================
    // Fields
    // ===========================================================

    private String authToken;
    private String token;

    // ===========================================================
    // Construct, Getter, Setter 
    // ===========================================================
    
    public String getAuthToken() {
        // Null when no authToken element has ended.
        return authToken;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may split one element's text over several calls, so the chunks are joined.
        if ( this.token != null )
            this.token+= new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ( qName.equals(TAG_TOKEN)) {
            // Trimming drops whitespace such as the line breaks around the token in indented XML.
            this.authToken = token.trim();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ( qName.equals(TAG_TOKEN)) {
            this.token = "";
        }
    }    
}
