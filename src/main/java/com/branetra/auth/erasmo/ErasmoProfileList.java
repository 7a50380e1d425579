/*
 * Simple XML model of a profiles root element, holding its status attribute and the inline
 * profileId entries, which are handed out as a set.
 */
package com.branetra.auth.erasmo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "profiles")
public class ErasmoProfileList {

    @ElementListUnion(value = {
            @ElementList(entry = "profileId", type = String.class, inline = true)})
    List<String> profiles;
    @Attribute(name = "status")
    int statusCode;


    public ErasmoProfileList() {
    }

    public Set<String> getProfiles() {
        // Builds a fresh set on each call, so a missing list gives an empty set and duplicates
        // collapse, e.g. [a, b, a] becomes {a, b}.
        return profiles == null ? new HashSet<String>() : new HashSet<>(profiles);
    }

    public int getStatusCode() {
        return statusCode;
    }

}
