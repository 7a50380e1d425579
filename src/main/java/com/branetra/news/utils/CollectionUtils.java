/*
 * Static helpers that join character sequences, cut a list down to a size limit, and unbox Long
 * values into a long array.
 */
package com.branetra.news.utils;

import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

    private final static String TAG = "CollectionUtils";

    public static String join(Collection<? extends CharSequence> col, String delimiter) {
        // The builder's initial capacity is only an estimate, taken from the first element plus
        // one delimiter; an empty collection yields an empty string.
        int reserve = 0;
        Iterator<? extends CharSequence> it = col.iterator();
        if (it.hasNext()) {
            reserve = it.next().length() + delimiter.length();
        }
        StringBuilder builder = new StringBuilder(reserve);
        it = col.iterator();
        if (it.hasNext()) {
            builder.append(it.next());
            while (it.hasNext()) {
                builder.append(delimiter);
                builder.append(it.next());
            }
        }
        return builder.toString();
    }

    public static List splitInSubLists(List<Object> bigList, int partSize, int max) {
        List<Object> in = new ArrayList<Object>();
        in.addAll(bigList);
        List<Object> lists = new ArrayList<Object>();

        int biglistSize = in.size();
        // A partSize of 0 throws ArithmeticException in this division.
        int howManyLists = biglistSize / partSize;

        for (int i = 0; i < howManyLists; i++) {
            // addAll puts each chunk's elements into one flat list, so the result is bigList's
            // elements in order, cut to max; for example, 7 elements with partSize 3 and max 5
            // give elements 0 to 4.
            lists.addAll(in.subList(i * partSize, i * partSize + partSize));
        }

        if (biglistSize % partSize > 0) {
            lists.addAll(in.subList(howManyLists * partSize, biglistSize));
        }

        if (lists.size() > max) {
            lists = lists.subList(0, max);
        }

        return lists;
    }

    public static long[] toLongPrimitives(Long... objects) {
        long[] primitives = new long[objects.length];
        for (int i = 0; i < objects.length; i++) {
            try {
                // Unboxing a null element throws, so that slot keeps its default value of 0 and a
                // warning is logged.
                primitives[i] = objects[i];
            } catch (NullPointerException e) {
                Log.w(TAG, "Null value");
            }
        }
        return primitives;
    }
}
