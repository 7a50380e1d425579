/*
 * Collects the text of every profileId element of a SAX-parsed XML document into a set of strings.
 * startElement starts an empty buffer on each profileId, characters appends each chunk to it, and
 * endElement adds the buffer to the set. Duplicate ids collapse into one entry, and the text is
 * kept untrimmed.
 */
package com.branetra.auth.utils.pass;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErasmoProfileHandler extends DefaultHandler {
    // ===========================================================
    // Constants
    // ===========================================================
    
    private static final String TAG_PROFILEID = "profileId";
    
    // ===========================================================
    // Fields
    // ===========================================================

    private Set<String> profileIds = new HashSet<String>();
    
    /**
     * Null until the first profileId begins, so any text before it is ignored.
     */
    private String currentProfile;

    // ===========================================================
    // Construct, Getter, Setter 
    // ===========================================================
    
    public Set<String> getProfiles() {
        // Returns the live set the handler fills, so read it after parsing has ended.
        return profileIds;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if ( this.currentProfile != null )
            this.currentProfile+= new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if ( qName.equals(TAG_PROFILEID)) {
            profileIds.add(this.currentProfile);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ( qName.equals(TAG_PROFILEID)) {
            this.currentProfile = "";
        }
    }    

}
