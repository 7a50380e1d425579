/*
 * Joins character sequences with a delimiter and flattens a list into a size-capped list by
 * walking it in fixed-size chunks; both are static helpers that keep no state.
 */
package com.branetra.auth.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    public static String join(Collection<? extends CharSequence> s, String delimiter) {

        // The capacity hint counts only the first element plus one delimiter, so the builder may
        // still grow; an empty collection gives capacity 0 and the method returns "".
        int capacity = 0;
        int delimLength = delimiter.length();
        Iterator<? extends CharSequence> iter = s.iterator();
        if (iter.hasNext())
            capacity += iter.next().length() + delimLength;

        StringBuilder buffer = new StringBuilder(capacity);
        // A fresh iterator is needed because the first one already moved past the first element.
        iter = s.iterator();

        // The delimiter goes only between elements: ["a","b","c"] joined with "," gives "a,b,c".
        if (iter.hasNext())
            buffer.append(iter.next());
        while (iter.hasNext()) {
            buffer.append(delimiter);
            buffer.append(iter.next());
        }

        return buffer.toString();
    }

    public static List splitInSubLists(
            List<Object> nodes, int maxChunkSize, int maxOverallSize) {

        // Working on a copy means the subList views below come from this private list, not from
        // the caller's.
        List<Object> tempList = new ArrayList<Object>();
        tempList.addAll(nodes);

        List<Object> list = new ArrayList<Object>();
        // A maxChunkSize of 0 throws ArithmeticException here.
        int fullSets = tempList.size() / maxChunkSize;

        for (int i = 0; i < fullSets; i++)
            list.addAll(tempList.subList(i * maxChunkSize, i * maxChunkSize + maxChunkSize));

        // remaining elements that do not fill a whole chunk
        if (tempList.size() % maxChunkSize > 0)
            list.addAll(tempList.subList(fullSets * maxChunkSize, tempList.size()));

        // Example: 7 nodes, chunk 3, cap 5 gives 2 full chunks (6 items) plus a remainder of 1, so
        // 7 items, cut to the first 5; the result is a subList view of list.
        if (list.size() > maxOverallSize)
            return list.subList(0, maxOverallSize);

        return list;
    }

}
