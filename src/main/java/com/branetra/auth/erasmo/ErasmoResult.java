/*
 * Simple XML model of the result element returned by the pass, token and profile endpoints. Every
 * attribute and element is optional, so anything absent from the reply keeps its default: 0 for
 * status and null for the strings and the list. The getters expose the parsed fields as read, and
 * toString renders them all on one line for logging.
 */
package com.branetra.auth.erasmo;

import com.branetra.news.utils.MiscUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "result")
public class ErasmoResult {


    @Attribute(name = "status", empty = "503", required = false)
    int statusCode;

    @Attribute(name = "method", required = false, empty = "/")
    String method;

    @Element(name = "authToken", required = false)
    String authToken;

    @Element(name = "uuid", required = false)
    String udid;

    @Element(name = "passcode", required = false)
    String passCode;

    @ElementList(name = "profiles", required = false, type = String.class,
            entry = "profileId"
    )
    List<String> profiles;


    public ErasmoResult() {
    }


    public Set<String> getProfiles() {
        // Returns a new set on each call; a null list gives an empty set, and duplicate profile
        // IDs collapse into one entry.
        return profiles == null ? new HashSet<String>() : new HashSet<>(profiles);
    }

    public String getPassCode() {
        return passCode;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMethod() {
        return method;
    }

    public String getUdid() {
        return udid;
    }

    @Override
    public String toString() {
        // A missing profile list prints as [], so the line keeps the same shape either way.
        return "status: " + statusCode + ", method: " + method +
                ", authToken: " + authToken + ", udid: " + udid + ", passCode: " + passCode
                + ", profiles: " + (profiles == null ? "[]" : MiscUtils.joiner(", ", profiles));
    }
}
